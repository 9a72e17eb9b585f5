package com.alsator.p865.content;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alsator.p865.AppRun;
import com.alsator.p865.GcmIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/**
 * The feed tab lists the content's timeline entries newest first, and a post that arrives while it is open
 * appears at its top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FeedTest {

	private AppRun app;

	@Before
	public void start() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
	}

	@After
	public void close() {
		app.close();
	}

	/**
	 * Screen y of the first view with the text; a smaller value sits higher, so newer entries must
	 * give smaller tops.
	 */
	private int top(String text) {
		TextView view = app.texts(text).get(0);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[1];
	}

	@Test
	public void feedListsTimelineEntriesNewestFirst() throws Exception {
		app.tap("Feed");
		assertTrue(app.shows("News feed"));
		assertTrue(top("Our website is online") < top("Keynote announced"));
		assertTrue(top("Keynote announced") < top("The Demo Conference app is live"));
		app.screenshot("feed");
	}

	/** Push from the server while the feed is open: the push service hands it to the running app. */
	@Test
	public void postArrivingWhileFeedIsOpenAppears() throws Exception {
		app.tap("Feed");
		app.server.postMessage(2, null, "Coffee is ready in the foyer");

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notificationData", "{}");
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
		// onHandleWork isn't public, so it is looked up as declared and made accessible; invoke
		// runs the push synchronously on this thread.
		Method onHandleWork = GcmIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
		onHandleWork.setAccessible(true);
		onHandleWork.invoke(service, push);
		app.idle();

		assertTrue(app.shows("Coffee is ready in the foyer"));
		// The new post must sit above the newest timeline entry, with its sender's name marking
		// its row.
		assertTrue(top("Ben Baker") < top("Our website is online"));
	}
}
