package org.brinerex.feditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import flickr.FlickrStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeditorTest extends WithFlickr
{
	@Test
	public void firstStartWelcomesAndShowsNoUser()
	{
		Feditor feditor = Robolectric.buildActivity(Feditor.class).setup().get();
		// The welcome appears as an AlertDialog whose title is the welcome string resource.
		assertEquals(feditor.getString(R.string.welcome), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("No Authed User", ((Button)feditor.findViewById(R.id.Button03)).getText().toString());
	}

	@Test
	public void button01OpensTheAuthorizationPage()
	{
		Feditor feditor = Robolectric.buildActivity(Feditor.class).setup().get();
		feditor.findViewById(R.id.Button01).performClick();
		Intent browse = shadowOf(feditor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(feditor.url, browse.getDataString());
	}

	@Test
	public void miniTokenSignsInAndStartsPhotoList() throws Exception
	{
		Feditor feditor = Robolectric.buildActivity(Feditor.class).setup().get();
		enter(feditor, miniToken(feditor));
		// The paused executor has run nothing yet, so an empty token set shows the click only
		// queued the exchange instead of calling Flickr on the UI thread.
		assertTrue("no network call on the UI thread", flickr.tokens.isEmpty());
		runTasks();
		Intent list = shadowOf(feditor).getNextStartedActivity();
		SharedPreferences user = feditor.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		assertEquals(FlickrStub.USERNAME, user.getString("username", null));
		assertEquals(FlickrStub.NSID, user.getString("nsid", null));
		assertTrue(flickr.tokens.contains(user.getString("fulltoken", null)));
		assertEquals(PhotoList.class.getName(), list.getComponent().getClassName());
		assertEquals(user.getString("fulltoken", null), list.getStringExtra("fulltoken"));
		assertEquals(FlickrStub.USERNAME, list.getStringExtra("username"));
		assertEquals(FlickrStub.NSID, list.getStringExtra("nsid"));
	}

	@Test
	public void unissuedMiniTokenOrUnreachableFlickrSignsNobodyIn() throws Exception
	{
		Feditor feditor = Robolectric.buildActivity(Feditor.class).setup().get();
		String issued = miniToken(feditor);
		enter(feditor, issued.substring(0, 8) + (issued.charAt(8) == '0' ? '1' : '0'));
		runTasks();
		assertEquals("Incorrect mini-token", ShadowToast.getTextOfLatestToast());
		assertTrue(flickr.tokens.isEmpty());
		assertNull(shadowOf(feditor).getNextStartedActivity());

		// With the server stopped the connection is refused, so the toast carries the
		// ConnectException and no username is saved.
		flickr.stop();
		feditor = Robolectric.buildActivity(Feditor.class).setup().get();
		enter(feditor, issued);
		runTasks();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		assertNull(shadowOf(feditor).getNextStartedActivity());
		assertNull(feditor.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username", null));
	}

	@Test
	public void storedUserSkipsWelcomeAndOpensPhotoList() throws Exception
	{
		Intent signedIn = signIn(Robolectric.buildActivity(Feditor.class).setup().get());
		// Counts dialogs shown so far; the same count after a second start proves the stored user
		// got no welcome dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Feditor feditor = Robolectric.buildActivity(Feditor.class).setup().get();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		Button user = (Button)feditor.findViewById(R.id.Button03);
		assertEquals(FlickrStub.USERNAME, user.getText().toString());
		// Button03 shows the stored username, and clicking it opens PhotoList with the same full
		// token the sign-in gave.
		user.performClick();
		Intent list = shadowOf(feditor).getNextStartedActivity();
		assertEquals(PhotoList.class.getName(), list.getComponent().getClassName());
		assertEquals(signedIn.getStringExtra("fulltoken"), list.getStringExtra("fulltoken"));
		assertEquals(FlickrStub.USERNAME, list.getStringExtra("username"));
		assertEquals(FlickrStub.NSID, list.getStringExtra("nsid"));
	}
}
