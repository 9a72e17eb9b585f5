/*
 * Each test starts an AppRun, logs in as Anna and then posts, comments or likes through the UI. It
 * checks the screen and the server's record of request names, message texts and like counts.
 * Requests sent as Ben's device with People.send seed or change server data, and People.resume
 * makes the app sync those changes. The photo test stands in for the system gallery by answering
 * the activity's pick intent with a file it has written.
 */
package com.alsator.p865.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** A feed post with a photo, a comment on a session, and likes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FeedTest {

	/**
	 * Null until a test creates the run, which is why close checks it.
	 */
	private AppRun app;

	@After
	public void close() {
		if (app != null)
			app.close();
	}

	@Test
	public void postWithAPhotoFromTheGallery() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		File picked = new File(app.activity.getCacheDir(), "picked.jpg");
		// A 40 by 30 green JPEG, written where the app can read it as the picked picture.
		Files.write(picked.toPath(), People.jpeg(Color.GREEN));

		app.tap(People.menuButton(app));
		app.tap("New Post");
		// The first button beside Send in the composer opens the photo choices.
		app.tap(People.buttonsBeside(app, "Send").get(0));
		app.tap("Choose from Gallery");
		ShadowActivity.IntentForResult gallery = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// Answers the pick with RESULT_OK and the file's URI, as a gallery would.
		shadowOf(app.activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Lets the result be handled, so the picture is attached before the text is typed.
		app.idle();
		app.type(app.field("Write a message"), "My first post");
		app.tap("Send");

		app.screenshot("feed-post");
		assertTrue(app.shows("News feed"));
		assertTrue(app.shows("My first post"));
		// The last scroll view is the feed; its green image is the posted photo.
		assertTrue(People.showsGreenImage(AppRun.lastScroll(app.root())));
		List<String> received = app.server.state().receivedRequests();
		// indexOf gives the first upload; the message must come after it, and no RequestResource
		// may follow, so the app shows its own copy of the photo.
		int upload = received.indexOf("RequestResourceUpload");
		assertTrue("photo uploaded before the message", upload >= 0 && received.indexOf("RequestMessage") > upload);
		assertFalse("own photo not fetched back", received.subList(upload, received.size()).contains("RequestResource"));
		assertTrue(app.server.state().messageTexts().contains("My first post"));
	}

	@Test
	public void commentOnASession() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.tap("Programme");
		app.tap("Opening keynote");
		// Opens the comment composer for the session opened above.
		app.tap("Comment");
		app.type(app.field("Write a comment"), "Great talk");
		app.tap("Send");
		assertTrue(app.shows("Great talk"));
		assertTrue(app.server.state().messageTexts().contains("Great talk"));
		assertTrue(app.server.state().receivedRequests().contains("RequestMessage"));
	}

	@Test
	public void likeCountIsTheServersCountPlusTheUsersOwn() throws Exception {
		app = new AppRun();
		// Ben likes the keynote before Anna logs in, so the server count is 1 when she first sees
		// it.
		People.send(app, 2, "RequestLike", "Like", People.map("ClassIdentifier", "ResponseLike",
				"TargetIdentifier", "session-keynote", "CreatedOn", 1.0, "IsLike", true));
		app.loginAs("anna@example.com", "anna123");
		app.tap("Programme");
		app.tap("Opening keynote");
		assertTrue(app.shows("1 like"));

		// Anna's tap adds her own like, giving 2.
		app.tap("1 like");
		assertTrue(app.shows("2 likes"));
		// Ben's RequestLikes reply still gives 1.0 for the session while Anna's screen shows 2.
		Map<String, Object> seenByBen = People.send(app, 2, "RequestLikes");
		assertEquals(1.0, ((Map<?, ?>) seenByBen.get("LikesGlobal")).get("session-keynote"));

		People.send(app, 1, "RequestLike", "Like", People.map("ClassIdentifier", "ResponseLike", // unliked on her other device
				"TargetIdentifier", "session-keynote", "CreatedOn", System.currentTimeMillis() / 1000 + 1.0, "IsLike", false));
		People.resume(app);
		assertTrue(app.shows("1 like"));
	}
}
