/*
 * Runs whole user flows through AppRun and checks both the screens and what the fake server
 * recorded. The tests cover the personal agenda, code scanning, seller scans and session ratings.
 * A scan is simulated by scanned, which answers the pending CaptureActivity result with a
 * SCAN_RESULT extra. Recorded server actions are read back through actions after People.resume,
 * filtered by their numeric Action.
 */
package com.alsator.p865.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alsator.p865.AppRun;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** My agenda, scanning a code, rating a session and the recommendations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AgendaScanRatingTest {

	private AppRun app;

	@After
	public void close() {
		if (app != null)
			app.close();
	}

	@Test
	public void addAndRemoveASessionInMyAgenda() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.tap("Programme");
		app.tap("Wed, May 15");
		app.tap("Closing session");
		// The closing session has no My Sessions control, so adding only works for some sessions.
		assertFalse("not enabled for this session", app.shows("My Sessions"));
		// Goes back to the day list so another day can be picked.
		app.tap(People.navigationButtons(app).get(0));
		app.tap("Tue, May 14");
		app.tap("Opening keynote");
		app.tap("Add to My Sessions");
		assertTrue(app.shows("Remove from My Sessions"));
		// The server's agenda then holds the keynote as its first entry.
		assertEquals("session-keynote", agendaOnServer().get(0).get("Identifier"));
		app.tap("Profile");
		app.tap("My Sessions");
		assertTrue(app.shows("Opening keynote"));

		app.tap("Opening keynote");
		app.tap("Remove from My Sessions");
		assertTrue(app.shows("Add to My Sessions"));
		assertTrue(agendaOnServer().isEmpty());
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> agendaOnServer() {
		// Reads the "Events" list from the reply to a RequestEvents request sent through People.
		return (List<Map<String, Object>>) People.send(app, 1, "RequestEvents").get("Events");
	}

	@Test
	public void scanALinkAndAContentCode() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.tap(People.menuButton(app));
		app.tap("Scan Code");
		app.answerPermissions(true);
		// A link on the local demo host keeps the Scan Code screen shown.
		scanned("http://localhost/demo/event");
		assertTrue(app.shows("Scan Code"));

		app.tap("Home");
		app.tap(People.menuButton(app));
		app.tap("Scan Code");
		scanned("www.demo-expo.example/stand-12");
		assertEquals("http://www.demo-expo.example/stand-12",
				((ContainerWebsite) Model.getInstance().getOpenedContainers().peek()).getPath());

		app.tap("Home");
		app.tap(People.menuButton(app));
		app.tap("Scan Code");
		scanned("session-panel");
		app.screenshot("scanned-session");
		assertTrue(app.shows("Three speakers discuss"));

		People.resume(app);
		// Each of the three scans is stored as an action 1012, in scan order, under its
		// TargetIdentifier.
		assertEquals(List.of("http://localhost/demo/event", "www.demo-expo.example/stand-12", "session-panel"), actions(1012));
		assertTrue(app.shows("Codebreaker\nSilver")); // three codes: the new badge
	}

	@Test
	public void aSellerScanOpensTheSellersPageWithTheCode() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.scrollTo("Scan at a booth");
		app.tap("Scan at a booth");
		app.answerPermissions(true);
		scanned("BOOTH 7");
		ContainerWebsite page = (ContainerWebsite) Model.getInstance().getOpenedContainers().peek();
		// The scanned code is percent-encoded into the seller URL, so "BOOTH 7" becomes
		// "BOOTH%207", followed by a u parameter whose value is not checked.
		assertTrue(page.getPath(), page.getPath().startsWith("http://localhost/demo/seller?scan=BOOTH%207&u="));
		People.resume(app);
		assertTrue("a seller scan is no code action", actions(1012).isEmpty());
	}

	@Test
	public void noScannerWithoutTheCamera() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.tap(People.menuButton(app));
		app.tap("Scan Code");
		app.answerPermissions(false);
		// Drains every started activity, stopping at null. None may be the scanner.
		for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null;)
			assertFalse("no scanner", started.getComponent() != null
					&& CaptureActivity.class.getName().equals(started.getComponent().getClassName()));
	}

	/** The scanner was started and gives back the code as ZXing's does. */
	private void scanned(String code) {
		// Fails if no activity was started for a result. The result is delivered with RESULT_OK,
		// and idle lets the app handle it before the next check.
		ShadowActivity.IntentForResult scanner = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
		shadowOf(app.activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		app.idle();
	}

	/**
	 * Keeps stored actions whose Action equals the given number. For action 3000, an entry with
	 * Data yields that Data; otherwise the TargetIdentifier is taken. For example, the thumbs-up
	 * test gets ["1"].
	 */
	private List<Object> actions(int action) {
		List<Object> result = new ArrayList<>();
		for (Map<String, Object> stored : app.server.state().actions())
			if (((Number) stored.get("Action")).intValue() == action)
				result.add(stored.containsKey("Data") && action == 3000 ? stored.get("Data") : stored.get("TargetIdentifier"));
		return result;
	}

	@Test
	public void thumbsUpShowsTheRecommendations() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		// Valid tiles only: the expired offer is left out.
		app.tap("Popular");
		assertTrue(app.shows("Hands-on workshop"));
		// Only valid tiles are listed, so the expired offer is absent.
		assertFalse(app.shows("Early bird offer"));

		app.tap("Programme");
		app.tap("Opening keynote");
		app.scrollTo("Did you like the opening keynote?");
		// The first button beside the question gives thumbs up. The recommendations replace the
		// question.
		app.tap(People.buttonsBeside(app, "Did you like the opening keynote?").get(0));
		assertTrue(app.shows("You might also like"));
		assertTrue(app.shows("Hands-on workshop"));
		assertTrue(app.shows("Panel discussion"));
		assertFalse(app.shows("Did you like"));

		People.resume(app);
		assertEquals(List.of("1"), actions(3000));
	}

	@Test
	public void thumbsDownAsksWhyAndWhetherInterested() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.tap("Programme");
		app.tap("Opening keynote");
		app.scrollTo("Did you like the opening keynote?");
		// The second button gives thumbs down and opens the rating dialog.
		app.tap(People.buttonsBeside(app, "Did you like the opening keynote?").get(1));
		app.screenshot("rating-dialog");
		// Pause, stop, start and resume, after which the dialog must still accept taps.
		app.controller.pause().stop().start().resume(); // away from the app and back: the dialog is still there
		app.idle();
		app.tap("I did not like the content");
		// A chosen answer is disabled while its alternative, such as "No", stays enabled.
		assertFalse(app.clickable("I did not like the content").isEnabled());
		app.tap("Yes");
		assertFalse(app.clickable("Yes").isEnabled());
		assertTrue(app.clickable("No").isEnabled());
		app.tap("SUBMIT");
		assertFalse(app.shows("Tell Us Why?"));
		assertFalse(app.shows("Did you like"));

		People.resume(app);
		// The whole dialog outcome arrives as one comma-joined Data string on a single action
		// 3000.
		assertEquals(List.of("0,saved,I did not like the content,1"), actions(3000));
	}
}
