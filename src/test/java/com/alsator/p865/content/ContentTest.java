/*
 * Each test gets a fresh AppRun logged in as Anna and closes it afterwards, so every test starts
 * on the home list. The tests tap visible text, or icon views found through Screen, and then check
 * the result in one of four ways: the text on screen, intents recorded by Robolectric's
 * ShadowApplication, the latest toast, or the WebView's last loaded URL. Intents are read with
 * getNextStartedActivity, which takes them off a queue. A test that expects no intent must
 * therefore clear that queue first.
 */
package com.alsator.p865.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The event's content loaded at start and shown as the home list, and every kind of item opened from a
 * list by a tap, with Back, Home and the back key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ContentTest {

	private AppRun app;

	@Before
	public void start() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
	}

	@After
	public void close() {
		// JUnit runs @After even when an assertion has failed, so a failing test still closes its
		// run.
		app.close();
	}

	/**
	 * Idling after the back press lets queued main-thread work finish, so the caller checks the
	 * screen that the press leads to.
	 */
	private void back() {
		app.activity.onBackPressed();
		app.idle();
	}

	@Test
	public void homeListsTheEventsContentInItsColours() throws Exception {
		assertTrue(app.shows("Hello Anna, welcome to the Demo Conference!"));
		assertTrue(app.shows("Programme"));
		assertTrue(app.shows("14 and 15 May 2030"));
		assertTrue(app.shows("Speakers"));
		assertTrue(app.shows("Recommended for you"));
		// Color1 "0,82,147" of the language container paints the navigation bar
		ColorDrawable bar = (ColorDrawable) Screen.button(app, "_barNavigation").getBackground();
		// Color.rgb sets full alpha, so the match also requires an opaque bar colour.
		assertEquals(Color.rgb(0, 82, 147), bar.getColor());
		// Scrolls to the end of the home list so the screenshot includes the Shortcuts entry.
		app.scrollTo("Shortcuts");
		app.screenshot("content-home");
	}

	@Test
	public void programmeOpensDaySessionAndSpeaker() throws Exception {
		app.tap("Programme");
		assertTrue(app.shows("Tue, May 14"));
		assertTrue(app.shows("Opening keynote"));
		// Only the selected day's sessions are listed, and the first day is selected when the
		// programme opens.
		assertFalse(app.shows("Panel discussion"));
		app.tap("Wed, May 15");
		assertTrue(app.shows("Panel discussion"));
		assertFalse(app.shows("Opening keynote"));

		app.tap("Panel discussion");
		assertTrue(app.shows("Three speakers discuss"));
		// Scrolls to the session's last speaker so the whole speaker list, including the first
		// speaker, is on screen.
		app.scrollTo("Cleo Placeholder");
		assertTrue(app.shows("Ada Example"));
		app.tap("Ada Example");
		assertTrue(app.shows("Programme director"));
		assertTrue(app.shows("Opening keynote")); // her sessions
		app.screenshot("content-speaker");

		// Three ways back are checked in turn: the back key to the session, the bar's Back button
		// to the day list, and the bar title straight to home.
		back();
		assertTrue(app.shows("Three speakers discuss"));
		app.tap(Screen.button(app, "_barNavigationButtonBack"));
		assertTrue(app.shows("Tue, May 14"));
		app.tap(Screen.button(app, "_barNavigationLabelTitle")); // the title leads home
		assertTrue(app.shows("Hello Anna"));
	}

	@Test
	public void eventInfoOpensTextWebsitePdfAndLocation() throws Exception {
		app.tap(Screen.scrollToPreview(app, "Event info"));
		assertTrue(app.shows("Dear Anna Arnold, the Demo Conference")); // {metadata_1} {metadata_2}

		app.tap("Your feedback");
		// AppRun.shown finds the WebView on screen, and its shadow reports the URL it last loaded.
		String url = shadowOf(AppRun.shown(app.root(), WebView.class)).getLastLoadedUrl();
		// The survey URL carries the server's identifier for user 1 and the project id.
		assertEquals("http://localhost/demo/survey?u=" + app.server.state().userIdentifier(1) + "&p=project-1", url);
		back();

		app.tap("Programme (PDF)");
		Intent viewer = shadowOf(app.activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals("content://com.alsator.p865.provider", viewer.getData().toString().substring(0, 35));
		assertTrue(app.shows("Call the help desk")); // the list stays

		app.tap("How to get there");
		Intent map = shadowOf(app.activity.getApplication()).getNextStartedActivity();
		// The actual URL is the failure message, so a mismatch shows what was started.
		assertTrue(map.getDataString(), map.getDataString().startsWith("http://maps.google.com/maps?q=46.948"));
	}

	@Test
	public void pdfWithoutViewerSaysSo() {
		// With checkActivities on, starting an intent that no activity resolves throws
		// ActivityNotFoundException, as on a device without a PDF viewer.
		shadowOf(app.activity.getApplication()).checkActivities(true);
		app.tap(Screen.scrollToPreview(app, "Event info"));
		app.tap("Programme (PDF)");
		assertEquals("No app found to open PDF files.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneCallsOnlyOnADeviceWithALine() {
		app.tap(Screen.scrollToPreview(app, "Event info"));
		ShadowApplication application = shadowOf(app.activity.getApplication());
		// Clearing the queue stops an earlier started activity from making the null check fail.
		application.clearNextStartedActivities();
		app.tap("Call the help desk");
		assertNull(application.getNextStartedActivity()); // a tablet without a line number

		// The call needs both the phone-state permission and a line number.
		application.grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+41315550000");
		app.tap("Call the help desk");
		Intent call = application.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number is the help desk's, not the device's line number, so the line only
		// decides whether a call is made.
		assertEquals("+15555550100", call.getData().getSchemeSpecificPart());
	}

	@Test
	public void shortcutsOpenTheirTargets() {
		app.scrollTo("Shortcuts");
		app.tap("Shortcuts");

		app.tap("My agenda");
		// The selected tab label shows which dashboard tab the shortcut opened.
		assertTrue(app.texts("My Sessions").get(0).isSelected());
		back();
		app.tap("My QR code");
		assertTrue(app.texts("My Code").get(0).isSelected());
		back();
		app.tap("My profile");
		assertTrue(app.shows("Log Out"));
		back();
		app.tap("Tickets (browser)");
		// The ticket link is handed to another app as a view intent instead of opening inside the
		// app.
		assertEquals("http://localhost/demo/tickets",
				shadowOf(app.activity.getApplication()).getNextStartedActivity().getDataString());
		app.tap("My messages");
		assertTrue(app.shows("New Chat"));
	}
}
