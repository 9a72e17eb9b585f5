package com.alsator.p865.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** A chat started from the menu, the reply by the sync with its unread badge, and the inbox. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ChatTest {

	private AppRun app;

	@After
	public void close() {
		if (app != null)
			app.close();
	}

	@Test
	public void chatFromTheMenuAndTheReplyBySync() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");

		app.tap(People.menuButton(app));
		app.tap("Chat");
		app.tap("Ben Baker");
		app.tap("Chat");
		// Send stays disabled while the field is empty, and again after sending.
		assertFalse("Send without text", app.clickable("Send").isEnabled());
		app.type(app.field("Write a message"), "Hello Ben");
		assertTrue(app.clickable("Send").isEnabled());
		app.server.postMessage(2, null, "Good morning, everyone"); // a feed post is no message to Anna
		// Seconds since the epoch, taken before Send. The clock is later moved one second past it,
		// so Ben's reply is newer than Anna's message.
		long sent = java.time.Instant.now().getEpochSecond();
		app.tap("Send");
		assertTrue(app.shows("Hello Ben"));
		assertEquals("", app.field("Write a message").getText().toString());
		assertFalse(app.clickable("Send").isEnabled());
		assertTrue(app.server.state().messageTexts().contains("Hello Ben"));

		// Ben answers while Anna is on the home screen; the app syncs when she comes back to it.
		app.tap("Home");
		People.clockPasses(sent + 1);
		People.chat(app, 2, People.Anna, "Hi Anna, see you at the keynote", 1);
		People.resume(app);
		// One unread reply shows as 1. After the chat is opened the badge is an empty string.
		assertEquals("1", People.inboxBadge(app));

		app.tap("Inbox");
		app.tap("Ben Baker");
		app.screenshot("chat-reply");
		assertEquals(Arrays.asList("Hello Ben", "Hi Anna, see you at the keynote"),
				People.order(app, "Hello Ben", "Hi Anna"));
		app.tap("Home");
		assertEquals("read", "", People.inboxBadge(app));
	}

	@Test
	public void inboxListsChatPartnersNewestFirstAndStartsANewChat() throws Exception {
		app = new AppRun();
		app.server.state().addUser(0, "zoe@example.com", "zoe123", "Zoe", "Abbott", true);
		int zoe = app.server.state().userId("zoe@example.com");
		// Ben's chat is given 100 and Zoe's 50, and Zoe's chat is expected before Ben's.
		People.chat(app, 2, People.Anna, "Ben was here first", 100);
		People.chat(app, zoe, People.Anna, "Zoe wrote later", 50);
		app.loginAs("anna@example.com", "anna123");

		app.tap("Inbox");
		app.screenshot("inbox");
		// The chatbot's conversation is due, so its info tile leads; then the concierge (no chat with it yet) and
		// the partners, newest first.
		assertEquals(Arrays.asList("Demo Assistant", "Event Concierge", "Zoe Abbott", "Ben Baker"),
				People.order(app, "Demo Assistant", "Event Concierge", "Zoe Abbott", "Ben Baker"));

		app.tap("New Chat");
		app.tap("Anna Arnold");
		// Choosing oneself opens no chat.
		assertFalse("no chat with oneself", app.shows("Chat"));
	}

	@Test
	public void messageListEndsAtTheComposer() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.tap(People.menuButton(app));
		app.tap("Chat");
		app.tap("Ben Baker");
		app.tap("Chat");

		View composer = (View) app.field("Write a message").getParent();
		// The last scroll view ends exactly where the composer begins, so no message lies behind
		// it.
		assertEquals(composer.getTop(), AppRun.lastScroll(app.root()).getBottom());
	}
}
