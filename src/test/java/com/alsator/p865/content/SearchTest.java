package com.alsator.p865.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alsator.p865.AppRun;
import com.alsator.p865.model.Model;
import com.velsania.ContentContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Search from home, results grouped by kind (sessions, PDFs, folders, websites, people, chats), and the rules
 * of SearchHandler: what counts as a result and how results are ordered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SearchTest {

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

	private void search(String term) {
		app.type((TextView) Screen.button(app, "_barNavigationTextFieldSearch"), term);
	}

	/** The titles of the results the search screen lists, in order. */
	private static List<String> results() {
		List<String> titles = new ArrayList<>();
		for (ContentContainer result : Model.getInstance().getOpenedContainers().peek().getChildren())
			titles.add(result.getTitle());
		return titles;
	}

	@Test
	public void resultsAreGroupedByKindAndAnUnknownTermFindsNothing() throws Exception {
		// A message to the user gives the inbox a chat with the sender for the search to find.
		app.server.postMessage(2, app.server.state().userIdentifier(1), "See you at the keynote");
		Thread.sleep(1100); // the inbox lists messages visible before the current second
		// The resume makes the app fetch again and pick up the message.
		app.controller.pause().resume();
		app.idle();

		app.tap(Screen.button(app, "_buttonSearch"));
		search("keynote");
		assertEquals(List.of("Opening keynote", "Ben Baker"), results()); // the session, then the chat with Ben
		assertTrue(app.shows("Opening keynote"));
		assertTrue(app.shows("Ben Baker"));
		app.screenshot("search-keynote");

		search("zzzz");
		// An unknown term leaves the results empty, not null.
		assertEquals(List.of(), results());
		assertFalse(app.shows("Demo Assistant"));
	}

	@Test
	public void homeFolderIsNoResult() {
		app.tap(Screen.button(app, "_buttonSearch"));
		search("Welcome"); // the home's welcome text and the "Welcome chat" link in Shortcuts
		// Only Shortcuts matches "Welcome"; the home folder holding the welcome text is never a
		// result.
		assertEquals(List.of("Shortcuts"), results());
		assertFalse(app.shows("Demo Conference"));
	}

	@Test
	public void pdfsComeFirstPeopleNextAndTheRestByScore() {
		app.tap(Screen.button(app, "_buttonSearch"));
		search("Programme");
		// the PDF; the speaker whose subtitle is "Programme director"; the programme (title, 5 points) before the
		// recommendations (one tile's target "pdf-programme", 1 point)
		assertEquals(List.of("Programme (PDF)", "Ada Example", "Programme", "Recommended for you"), results());
	}
}
