package com.alsator.p865.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alsator.p865.AppRun;
import com.alsator.p865.model.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Q&A and polling pages from the tab menu, sharing a website with the system chooser and the share counts, and
 * the usage actions sent in batches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MenuShareActionsTest {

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

	private String shownUrl() {
		return shadowOf(AppRun.shown(app.root(), WebView.class)).getLastLoadedUrl();
	}

	private void menu(String item) {
		app.tap(Screen.button(app, "_barTabButtonMenu"));
		app.idleFor(2000); // the menu's buttons rise in
		app.tap(item);
	}

	/** The actions (code:target) the server got. */
	private List<String> actions() {
		List<String> result = new ArrayList<>();
		// The number type of Action is left open by the cast; intValue gives "1003", not "1003.0",
		// and a missing target prints as "null".
		for (Map<String, Object> action : app.server.state().actions())
			result.add(((Number) action.get("Action")).intValue() + ":" + action.get("TargetIdentifier"));
		return result;
	}

	@Test
	public void questionsAndPollsOpenTheEventsPages() {
		menu("Questions");
		assertTrue(app.shows("Questions"));
		assertTrue(shownUrl(), shownUrl().startsWith("http://localhost/demo/questions"));
		menu("Polls");
		assertTrue(app.shows("Polls"));
		assertTrue(shownUrl(), shownUrl().startsWith("http://localhost/demo/polling"));
	}

	@Test
	public void shareWebsiteThenCountsComeFromServer() {
		app.tap(Screen.scrollToPreview(app, "Event info"));
		assertFalse(app.shows("Share")); // a folder is not shared
		app.tap("Event website");
		app.tap("Share");
		Intent chooser = shadowOf(app.activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://localhost/demo/", send.getStringExtra(Intent.EXTRA_TEXT));

		app.controller.pause().resume(); // the actions go out, the share counts come back
		// Idling one second after resume gives the sent actions and the share counts time to
		// arrive.
		app.idleFor(1000);
		assertTrue(actions().contains("1003:web-event"));
		assertTrue(app.server.state().receivedRequests().contains("RequestShares"));
		// peek is the top of the opened containers, the website that was shared.
		assertEquals(1, Model.getInstance().getOpenedContainers().peek().getSharesCount());
	}

	@Test
	public void usageActionsAreSentInBatches() {
		app.tap("Programme");
		app.tap("Opening keynote");
		app.tap(Screen.button(app, "_barNavigationLabelTitle"));
		app.tap(Screen.scrollToPreview(app, "Event info"));
		app.tap("Programme (PDF)");
		app.tap(Screen.button(app, "_barNavigationLabelTitle"));
		app.tap(Screen.button(app, "_buttonSearch"));
		app.type((android.widget.TextView) Screen.button(app, "_barNavigationTextFieldSearch"), "workshop");
		app.idleFor(1200); // a term kept for a second is reported

		app.controller.pause().resume(); // on resume the rest go out
		app.idle();

		List<String> sent = actions();
		assertTrue(sent.toString(), sent.contains("1001:programme"));
		assertTrue(sent.toString(), sent.contains("1001:session-keynote"));
		assertTrue(sent.toString(), sent.contains("1013:pdf-programme"));
		assertTrue(sent.toString(), sent.contains("1007:null"));
		// actions() keeps the server's order one for one, so an index in sent picks the same
		// action in the server's list.
		assertEquals("workshop", app.server.state().actions().get(sent.indexOf("1007:null")).get("Data"));
		// in batches of five or more (the server logs a list's actions after it), not one by one
		int batch = 0, largest = 0;
		for (String request : app.server.state().receivedRequests()) {
			// Counts a run of consecutive RequestAction entries; any other request resets the run
			// to zero.
			batch = request.equals("RequestAction") ? batch + 1 : 0;
			largest = Math.max(largest, batch);
		}
		assertTrue(app.server.state().receivedRequests().toString(), largest >= 5);
	}
}
