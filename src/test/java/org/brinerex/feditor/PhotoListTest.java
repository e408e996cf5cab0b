package org.brinerex.feditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import flickr.FlickrStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoListTest extends WithFlickr
{
	@Test
	public void firstPageShowsTenPhotosWithThumbnails() throws Exception
	{
		PhotoList list = photoList();
		ListView lv = list.getListView();
		// Ten per page over twelve photos gives (12 + 10 - 1) / 10 = 2 pages, so the footer stays
		// after page one.
		assertEquals(10, list.adapter.getCount());
		assertEquals(1, lv.getFooterViewsCount());
		// The row's thumbnail loads in a background task, so tasks run before the image is
		// checked.
		View row = list.adapter.getView(9, null, lv);
		runTasks();
		FlickrStub.Photo photo = flickr.photos.get(9);
		assertEquals(photo.title, ((TextView)row.findViewById(R.id.idTop)).getText().toString());
		assertEquals(photo.taken, ((TextView)row.findViewById(R.id.idBottom)).getText().toString());
		assertEquals(75, ((BitmapDrawable)((ImageView)row.findViewById(R.id.idLeft)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void scrollingToTheEndLoadsTheLastPageAndDropsTheFooter() throws Exception
	{
		PhotoList list = photoList();
		ListView lv = list.getListView();
		boolean[] notified = {false};
		list.adapter.registerDataSetObserver(new DataSetObserver()
		{
			public void onChanged()
			{
				notified[0] = true;
			}
		});
		// Selecting the footer and idling the main looper fires the scroll that starts loading
		// page two.
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs only the background work; the main looper is not idled, so no result has reached
		// the adapter yet.
		executor.runAll();
		assertEquals("the background thread leaves the list alone", 10, list.adapter.getCount());
		runTasks();
		assertTrue(notified[0]);
		// 10 rows from page one plus the 2 on page two.
		assertEquals(12, list.adapter.getCount());
		assertEquals(flickr.photos.get(11).title, ((DtoInflater)list.adapter.getItem(11)).getTextTop());
		assertEquals(0, lv.getFooterViewsCount());
		// A further end-of-list scroll after the last page must load nothing, keeping 12 rows.
		list.onScroll(lv, 0, lv.getCount(), lv.getCount());
		runTasks();
		assertEquals(12, list.adapter.getCount());
	}

	@Test
	public void refreshLoadsPageOneAgain() throws Exception
	{
		PhotoList list = photoList();
		flickr.photos.get(0).title = "renamed";
		shadowOf(list).clickMenuItem(0);
		runTasks();
		assertEquals(10, list.adapter.getCount());
		assertEquals("renamed", ((DtoInflater)list.adapter.getItem(0)).getTextTop());
	}

	@Test
	public void refreshWhileAPageLoadsLoadsPageOne() throws Exception
	{
		PhotoList list = photoList();
		ListView lv = list.getListView();
		// Starts loading page two, then refreshes before either task runs.
		list.onScroll(lv, 0, lv.getCount(), lv.getCount());
		shadowOf(list).clickMenuItem(0);
		runTasks();
		assertEquals(10, list.adapter.getCount());
		// After the refresh the list holds only page one's ten rows, not twelve; "photo01" is the
		// first file's name without its extension.
		assertEquals("photo01", ((DtoInflater)list.adapter.getItem(0)).getTextTop());
		// readingPage is 2, the same as after a fresh first page, so the half-done page-two load
		// did not advance it.
		assertEquals(2, list.readingPage);
	}

	@Test
	public void pageThatFailsToLoadIsNotSkipped() throws Exception
	{
		PhotoList list = photoList();
		ListView lv = list.getListView();
		// The stopped server makes the page-two load fail.
		flickr.stop();
		list.onScroll(lv, 0, lv.getCount(), lv.getCount());
		runTasks();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		assertEquals(10, list.adapter.getCount());
		// readingPage stays at 2 and the footer stays, so the next scroll asks for page two again.
		assertEquals(2, list.readingPage);
		assertEquals(1, lv.getFooterViewsCount());
	}

	@Test
	public void recreatedListKeepsItsRowsWithoutReloading() throws Exception
	{
		ActivityController<PhotoList> controller = Robolectric.buildActivity(PhotoList.class,
				signIn(Robolectric.buildActivity(Feditor.class).setup().get())).setup();
		runTasks();
		// The title is renamed before recreating; the recreated list still shows "photo01", so it
		// restored its rows instead of reloading them.
		flickr.photos.get(0).title = "renamed";
		PhotoList list = controller.recreate().get();
		runTasks();
		assertEquals(10, list.adapter.getCount());
		assertEquals("photo01", ((DtoInflater)list.adapter.getItem(0)).getTextTop());
		assertEquals(2, list.readingPage);
		assertEquals(2, list.totalPages);
		assertEquals(1, list.getListView().getFooterViewsCount());
	}

	@Test
	public void clickingARowOpensThatPhoto() throws Exception
	{
		PhotoList list = photoList();
		// Changing ispublic after the list loaded leaves the extra at 1, showing the intent is
		// built from the loaded row, not a fresh query.
		flickr.photos.get(3).ispublic = 0;
		Intent info = clickRow(list, 3);
		FlickrStub.Photo photo = flickr.photos.get(3);
		assertEquals(PhotoInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(photo.id, info.getStringExtra("photoid"));
		assertEquals(list.fulltoken, info.getStringExtra("fulltoken"));
		// picurl is the search's full-size _s url, not the _sq thumbnail.
		assertEquals("http://" + flickr.address() + "/photos/" + photo.id + "_s", info.getStringExtra("picurl"));
		assertEquals(photo.height, info.getIntExtra("height", -1));
		assertEquals(photo.width, info.getIntExtra("width", -1));
		assertEquals(1, info.getIntExtra("ispublic", -1));
		assertEquals(0, info.getIntExtra("isfriend", -1));
		assertEquals(0, info.getIntExtra("isfamily", -1));
		// The footer sits at position 10, after the ten rows.
		list.getListView().performItemClick(list.mFooter, 10, 10);
		assertNull("the loading footer opens nothing", shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void refusedTokenListsNothingAndDropsTheFooter() throws Exception
	{
		Intent refused = signIn(Robolectric.buildActivity(Feditor.class).setup().get()).putExtra("fulltoken", "not-issued");
		PhotoList list = Robolectric.buildActivity(PhotoList.class, refused).setup().get();
		runTasks();
		assertEquals(0, list.adapter.getCount());
		// The refused first page must leave no rows and remove the loading footer.
		assertEquals(0, list.getListView().getFooterViewsCount());
	}
}
