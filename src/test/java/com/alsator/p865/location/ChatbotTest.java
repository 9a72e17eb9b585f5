/*
 * Drives the inbox's "Demo Assistant" conversation through an AppRun and checks both what the
 * screen shows and what app.server's state has recorded. openAssistant gives each test the same
 * start: logged in as Anna with the conversation open. serverSessions reads the server's sessions
 * for a user by handing it a RequestChatbot request directly. localSession reads the session
 * identifier the app stored for a conversation, which the tests then look up on the server.
 * localSession must run only after the conversation has created its local row.
 */
package com.alsator.p865.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alsator.p865.AppRun;
import com.alsator.p865.model.Database;
import com.alsator.p865.view.controls.CustomButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "Demo Assistant" chatbot in the inbox: its welcome conversation (an option, a typed answer, a closing message).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ChatbotTest {

	/**
	 * Waits 3000 ms after opening the assistant so its first message has arrived before a test
	 * asserts on it.
	 */
	private static AppRun openAssistant() throws Exception {
		AppRun app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.tap("Inbox");
		app.tap("Demo Assistant");
		app.idleFor(3000);
		return app;
	}

	/** The sessions the server holds for the user, by identifier. */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> serverSessions(AppRun app, int userId) {
		// The request is the same kind of map the server's handler takes. UserId goes in as a
		// double, as the 1.0 in theServersSessionsAreKept does.
		Map<String, Object> request = new HashMap<>();
		request.put("ClassIdentifier", "RequestChatbot");
		request.put("UserId", (double) userId);
		// Each entry of the reply's "Sessions" list is keyed by its "Identifier". If two entries
		// share an identifier, the later one replaces the earlier.
		Map<String, Map<String, Object>> sessions = new HashMap<>();
		for (Object session : (List<Object>) app.server.state().handle(request, null).message.get("Sessions"))
			sessions.put((String) ((Map<String, Object>) session).get("Identifier"), (Map<String, Object>) session);
		return sessions;
	}

	/**
	 * The first matching row is taken. When the conversation has no stored session yet, get(0)
	 * throws IndexOutOfBoundsException.
	 */
	private static String localSession(String conversation) {
		return Database.getInstance().select("ChatbotSessions", "identifierConversation='" + conversation + "'").get(0)
				.getAsString("identifier");
	}

	@Test
	public void aConversationIsAnsweredStoredAndSent() throws Exception {
		AppRun app = openAssistant();
		assertTrue(app.shows("Hi Anna! I am the Demo Conference assistant. Is this your first visit?"));
		app.tap("Yes, it is my first time");
		app.idleFor(3000);
		assertTrue(app.shows("Welcome! Which topic interests you most?"));
		// Once an option is chosen, the other option is no longer offered.
		assertFalse(app.shows("No, I have been here before"));

		EditText field = app.field("Write a message");
		ViewGroup bar = (ViewGroup) field.getParent();
		// The send button is found as the last CustomButton beside the input field. If none is
		// there, send stays null and the assertion below fails with a NullPointerException.
		View send = null;
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof CustomButton)
				send = bar.getChildAt(i);
		assertFalse("send without text", send.isEnabled());
		app.type(field, "Mobile apps");
		app.tap(send);
		// This wait is longer than the one after the option, so both the echoed answer and the
		// closing message have arrived.
		app.idleFor(6000);
		app.screenshot("chatbot");
		assertTrue(app.shows("Mobile apps"));
		assertTrue(app.shows("Thank you. Enjoy the conference!"));

		String session = localSession("bot-conv-welcome");
		List<Map<String, Object>> answers = app.server.state().chatbotAnswers(session);
		// Answers are kept in order: the chosen option first, then the typed text with its answer
		// identifier.
		assertEquals(2, answers.size());
		assertEquals("Yes, it is my first time", answers.get(0).get("Value"));
		assertEquals("bot-ans-topic", answers.get(1).get("IdentifierAnswer"));
		assertEquals("Mobile apps", answers.get(1).get("Value"));
		assertNotNull(serverSessions(app, 1).get(session).get("EndedOn")); // the end of the conversation ends it
		app.close();
	}

	@Test
	public void leavingMidwayEndsNothingAndReopeningStartsAnew() throws Exception {
		AppRun app = openAssistant();
		app.tap("Yes, it is my first time");
		app.idleFor(3000);
		// The identifier is read before leaving, so the later reopening can be told apart from
		// this session.
		String first = localSession("bot-conv-welcome");
		app.activity.onBackPressed();
		app.idle();
		Walk.leaveAndReturn(app); // the open session and its answer are sent on the way back
		// After the return the server knows the session, has not marked it ended, and holds its
		// single answer.
		assertTrue(serverSessions(app, 1).containsKey(first));
		assertNull(serverSessions(app, 1).get(first).get("EndedOn"));
		assertEquals(1, app.server.state().chatbotAnswers(first).size());

		app.tap("Demo Assistant");
		app.idleFor(3000);
		assertTrue(app.shows("No, I have been here before")); // asked again, in a new session
		assertFalse(app.shows("Welcome! Which topic interests you most?"));
		app.close();
	}

	@Test
	public void theServersSessionsAreKept() throws Exception {
		// No login happens before the server is given a session, so the session exists only on the
		// server. The login must then fetch it with RequestChatbot and store exactly one local row
		// for it, marked as synced.
		AppRun app = new AppRun();
		Map<String, Object> session = new HashMap<>();
		session.put("Identifier", "session-from-another-phone");
		session.put("IdentifierConversation", "bot-conv-welcome");
		Map<String, Object> update = new HashMap<>();
		update.put("ClassIdentifier", "RequestChatbotUpdate");
		update.put("UserId", 1.0);
		update.put("Sessions", List.of(session));
		app.server.state().handle(update, null);

		app.loginAs("anna@example.com", "anna123");
		assertTrue(app.server.state().receivedRequests().contains("RequestChatbot"));
		assertEquals(1, Database.getInstance().rowCount("ChatbotSessions", "identifier='session-from-another-phone' AND isSynced=1"));
		app.close();
	}
}
