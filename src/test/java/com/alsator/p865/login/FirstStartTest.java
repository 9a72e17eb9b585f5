/*
 * Walks the first-start wizard: the privacy policy, the storage permission step with its allowed,
 * denied and "Not Now" paths, and the terms page opened from the login screen's link. Each test
 * creates its own AppRun, and @After closes whichever one is current. The order is Agree, then
 * Allow, then answering the permission request. Only after that does the login screen with its
 * "Email or access code" field appear. tapLink reaches a link inside a longer text by sending
 * touch events at the link's position.
 */
package com.alsator.p865.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The privacy wizard of the first start, the terms page from the login screen's link, and the storage
 * permission step with its denied screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FirstStartTest {

	private AppRun app;

	@After
	public void close() {
		// app is assigned inside each test. If the AppRun constructor throws, app is still null
		// and there is nothing to close.
		if (app != null)
			app.close();
	}

	@Test
	public void privacyAgreeThenStorageAllowedThenTermsFromLogin() throws Exception {
		app = new AppRun();
		assertTrue(app.shows("Privacy Policy"));
		assertTrue(app.shows("This app is made for the attendees of the event."));

		app.tap("Agree");
		assertTrue(app.shows("Please allow access to storage."));
		app.tap("Allow");
		app.answerPermissions(true);
		assertNotNull(app.field("Email or access code"));

		// The link is only part of the text, so it is touched at its own position rather than by
		// clicking the whole view.
		tapLink(app.texts("terms of use").get(0), "terms of use");
		app.idle();
		assertTrue(app.shows("Terms of Use"));
		assertTrue(app.shows("Please be kind to other attendees."));
		assertFalse(app.shows("Email or access code"));
		app.screenshot("terms");

		app.activity.onBackPressed();
		app.idle();
		assertNotNull(app.field("Email or access code"));
	}

	@Test
	public void storageDeniedShowsDeniedScreenWhoseNextOpensSettings() throws Exception {
		app = new AppRun();
		app.tap("Agree");
		app.tap("Allow");
		app.answerPermissions(false);
		assertTrue(app.shows("The app cannot work without access to storage."));

		app.tap("Open Settings");
		// "Open Settings" must start the system's details screen for this app's package.
		Intent settings = shadowOf(app.activity.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.alsator.p865", settings.getDataString());

		// The user allows storage in the settings and comes back to the app.
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Coming back from the settings is a pause and then a resume. The assertions below require
		// the app to check the permission again at that point.
		app.controller.pause().resume();
		app.idle();
		assertFalse(app.shows("The app cannot work without access to storage."));
		assertNotNull(app.field("Email or access code"));
	}

	@Test
	public void privacyIsAgreedOnlyOnceAndStorageNotNowKeepsTheStep() throws Exception {
		app = new AppRun();
		app.tap("Agree");
		app.tap("Not Now");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The app needs access to storage to keep the event data.", shadowOf(dialog).getMessage().toString());
		// Confirming the explanation dialog returns to the storage step rather than going on.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.idle();
		assertTrue(app.shows("Please allow access to storage."));
		// The first app is closed before a second start in the same test. That second start must
		// remember that the policy was agreed to.
		app.close();

		// A new start after the privacy policy was agreed to goes on without it.
		app = new AppRun();
		assertFalse(app.shows("This app is made for the attendees of the event."));
	}

	/** Touches the link's text in the view as a finger does (down, then up on the same spot). */
	static void tapLink(TextView view, String link) {
		// The offset of the link's middle character. For example, "terms of use" (12 characters)
		// starting at index 40 gives 40 + 6 = 46. The link must be in the text: indexOf returning
		// -1 would give a wrong spot.
		int offset = view.getText().toString().indexOf(link) + link.length() / 2;
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		// x is the left padding plus that character's position on its line. y is the top padding
		// plus the middle of the line, halfway between its top and bottom.
		float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
		float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
