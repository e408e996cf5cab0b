package org.brinerex.feditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import flickr.FlickrStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoInfoTest extends WithFlickr
{
	/**
	 * Builds PhotoInfo from the clicked row's intent and runs the queued tasks, so the photo's
	 * info has loaded before the test acts.
	 */
	private PhotoInfo open(int row) throws Exception
	{
		PhotoInfo info = Robolectric.buildActivity(PhotoInfo.class, clickRow(photoList(), row)).setup().get();
		runTasks();
		return info;
	}

	private String text(PhotoInfo info, int id)
	{
		return ((EditText)info.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheTitleDescriptionAndPhoto() throws Exception
	{
		FlickrStub.Photo photo = flickr.photos.get(2);
		photo.description = "at the sea";
		// Not built through open(), because the title is checked before any task runs.
		PhotoInfo info = Robolectric.buildActivity(PhotoInfo.class, clickRow(photoList(), 2)).setup().get();
		// An empty title before runTasks shows getInfo is not called on the UI thread.
		assertEquals("no network call on the UI thread", "", text(info, R.id.title));
		runTasks();
		assertEquals(photo.title, text(info, R.id.title));
		assertEquals("at the sea", text(info, R.id.description));
		// Index 2 is photo03.png, which WithFlickr writes 80 + 3 = 83 pixels wide, so the shown
		// bitmap is the full-size photo rather than the 75-pixel square.
		assertEquals(photo.width, ((BitmapDrawable)((ImageView)info.findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void okSavesTitleAndDescription() throws Exception
	{
		PhotoInfo info = open(0);
		((EditText)info.findViewById(R.id.title)).setText("Sea & sky");
		((EditText)info.findViewById(R.id.description)).setText("50% off = a+b?");
		info.findViewById(R.id.ok).performClick();
		runTasks();
		assertEquals("ok", ShadowToast.getTextOfLatestToast());
		assertEquals("Sea & sky", flickr.photos.get(0).title);
		assertEquals("50% off = a+b?", flickr.photos.get(0).description);
	}

	@Test
	public void privacyDialogSetsPrivateForFriendsThenPublic() throws Exception
	{
		PhotoInfo info = open(1);
		FlickrStub.Photo photo = flickr.photos.get(1);
		// Menu item 0 opens the privacy dialog.
		shadowOf(info).clickMenuItem(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		RadioGroup group = (RadioGroup)dialog.findViewById(R.id.radioGroup1);
		group.check(R.id.privateRadio);
		// Clicking the unchecked friends box checks it.
		dialog.findViewById(R.id.friends).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertEquals("ok", ShadowToast.getTextOfLatestToast());
		// Private with friends ticked must send is_public 0, is_friend 1, is_family 0.
		assertEquals(0, photo.ispublic);
		assertEquals(1, photo.isfriend);
		assertEquals(0, photo.isfamily);

		// Reopening reuses the same dialog object, so the earlier references still work.
		shadowOf(info).clickMenuItem(0);
		group.check(R.id.publicRadio);
		// Choosing public must clear the friends box, or the save would send is_friend 1 again.
		assertFalse(((CheckBox)dialog.findViewById(R.id.friends)).isChecked());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertEquals(1, photo.ispublic);
		assertEquals(0, photo.isfriend);
	}

	@Test
	public void postsThePhotoToTwitter() throws Exception
	{
		PhotoInfo info = open(4);
		((EditText)info.findViewById(R.id.tweet)).setText("Look at this & that");
		info.findViewById(R.id.postTwitter).performClick();
		runTasks();
		assertEquals("ok", ShadowToast.getTextOfLatestToast());
		assertTrue(flickr.posts.contains(flickr.photos.get(4).id + ": Look at this & that"));
	}

	@Test
	public void failedPostOrSaveToastsWhy() throws Exception
	{
		PhotoInfo info = open(0);
		flickr.tokens.clear();
		info.findViewById(R.id.postTwitter).performClick();
		runTasks();
		assertEquals("fail", ShadowToast.getTextOfLatestToast());

		flickr.stop();
		info.findViewById(R.id.ok).performClick();
		runTasks();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		// Clears the last toast so the next assertion cannot pass on the save's toast.
		ShadowToast.reset();
		info.findViewById(R.id.postTwitter).performClick();
		runTasks();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
	}

	@Test
	public void unknownPhotoOrUnreachableFlickrToastsAndCloses() throws Exception
	{
		Intent row = clickRow(photoList(), 0);
		PhotoInfo info = Robolectric.buildActivity(PhotoInfo.class, new Intent(row).putExtra("photoid", "1")).setup().get();
		runTasks();
		assertEquals("fail", ShadowToast.getTextOfLatestToast());
		assertTrue(info.isFinishing());

		flickr.stop();
		// The same row intent is reused with the server stopped, so only the unreachable server
		// differs.
		info = Robolectric.buildActivity(PhotoInfo.class, row).setup().get();
		runTasks();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		assertTrue(info.isFinishing());
	}
}
