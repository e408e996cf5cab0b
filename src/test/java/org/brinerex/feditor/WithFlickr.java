package org.brinerex.feditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import flickr.FlickrStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Scanner;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the Flickr stand-in on twelve photos, and runs the app's AsyncTasks when a test asks. */
public abstract class WithFlickr
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected FlickrStub flickr;
	protected final PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void startFlickr() throws IOException
	{
		for(int i = 1; i <= 12; i++)
		{
			ImageIO.write(new BufferedImage(80 + i, 60, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), String.format("photo%02d.png", i)));
		}
		flickr = new FlickrStub(0, folder.getRoot());
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// a finger, not a d-pad: a list in touch mode does not follow its footer's selection to the end
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
	}

	@After
	public void stopFlickr()
	{
		flickr.stop();
	}

	protected void runTasks()
	{
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		while(executor.runAll() > 0);
	}

	/** Opens the authorization page from Feditor's Button01, as a browser would, and returns its mini-token. */
	protected String miniToken(Feditor feditor) throws IOException
	{
		feditor.findViewById(R.id.Button01).performClick();
		String path = shadowOf(feditor).getNextStartedActivity().getData().getPath();
		try(Scanner page = new Scanner(new URL("http://" + flickr.address() + path).openStream()))
		{
			return page.findWithinHorizon("\\d{3}-\\d{3}-\\d{3}", 0);
		}
	}

	/** Signs in through Feditor and returns the intent it starts PhotoList with. */
	protected Intent signIn(Feditor feditor) throws IOException
	{
		enter(feditor, miniToken(feditor));
		runTasks();
		return shadowOf(feditor).getNextStartedActivity();
	}

	/** Types a mini-token into Feditor's three fields and clicks Button02. */
	protected void enter(Feditor feditor, String miniToken)
	{
		String[] parts = miniToken.split("-");
		((EditText)feditor.findViewById(R.id.EditText01)).setText(parts[0]);
		((EditText)feditor.findViewById(R.id.EditText02)).setText(parts[1]);
		((EditText)feditor.findViewById(R.id.EditText03)).setText(parts[2]);
		feditor.findViewById(R.id.Button02).performClick();
	}

	protected PhotoList photoList() throws IOException
	{
		PhotoList list = Robolectric.buildActivity(PhotoList.class, signIn(Robolectric.buildActivity(Feditor.class).setup().get())).setup().get();
		runTasks();
		return list;
	}

	/** Clicks row n of a signed-in PhotoList and returns the intent it starts PhotoInfo with. */
	protected Intent clickRow(PhotoList list, int n)
	{
		ListView lv = list.getListView();
		lv.performItemClick(lv.getAdapter().getView(n, null, lv), n, n);
		return shadowOf(list).getNextStartedActivity();
	}
}
