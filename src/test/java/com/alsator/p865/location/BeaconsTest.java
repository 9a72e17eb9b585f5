/*
 * Covers content revealed by the booth's beacon. loggedInNearby turns Bluetooth on and logs in
 * through Walk with nearby content allowed. Walk.boothBeaconInRange then puts the booth's beacon
 * in range, either while the activity runs or after it is stopped. In the foreground the entry
 * shows a dialog and reveals the hidden item. After a stop it posts a notification instead.
 * boothEntrySent scans what the server logged, and the actions reach the server on resume.
 */
package com.alsator.p865.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.alsator.p865.AppRun;
import com.alsator.p865.MainActivity;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

/**
 * Content near a beacon: the Exhibition's hidden "Booth special" with its GeoFencing entry (the demo booth's beacon).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BeaconsTest {

	/**
	 * Bluetooth is switched on before login, so the nearby-content setup during login finds it on.
	 */
	private static AppRun loggedInNearby() throws Exception {
		AppRun app = new AppRun();
		Walk.bluetoothOn(app);
		Walk.loginWithNearbyContent(app, "anna@example.com", "anna123");
		return app;
	}

	/**
	 * Shadow of the activity's NotificationManager, used to count and read posted notifications.
	 */
	private static ShadowNotificationManager notifications(AppRun app) {
		return shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void boothBeaconRevealsTheBoothAndShowOpensIt() throws Exception {
		AppRun app = loggedInNearby();
		app.scrollTo("Exhibition");
		app.tap("Exhibition");
		// The booth item stays hidden until its beacon is in range.
		assertFalse(app.shows("Booth special"));

		Walk.boothBeaconInRange(app);
		assertTrue(app.shows("Booth special"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("There is content for the place you are at.", shadowOf(dialog).getMessage().toString());
		// The positive button opens the booth content.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		app.screenshot("beacon-booth");
		assertTrue(app.shows("Show this screen at the demo booth"));

		// Usage actions go to the server on resume, so leaving and returning sends the beacon
		// entry.
		Walk.leaveAndReturn(app); // actions go to the server on resume
		assertTrue(boothEntrySent(app));
		app.close();
	}

	/** Whether the server got the action 1011 for the booth's beacon. */
	private static boolean boothEntrySent(AppRun app) {
		// Every logged action is checked with no early exit. The code is compared as a Double
		// because equals between boxed numbers needs the same type, so an Integer 1011 would never
		// match.
		boolean logged = false;
		for (Map<String, Object> action : app.server.state().actions())
			logged |= Double.valueOf(1011).equals(action.get("Action")) && "beacon-booth".equals(action.get("TargetIdentifier"));
		return logged;
	}

	@Test
	public void pausedEntryPostsOneNotificationThatOpensTheBooth() throws Exception {
		AppRun app = loggedInNearby();
		// The beacon enters while the activity is stopped, so a notification is expected instead
		// of a dialog.
		app.controller.pause().stop();
		Walk.boothBeaconInRange(app);
		assertEquals(1, notifications(app).size());
		Notification notification = notifications(app).getAllNotifications().get(0);
		assertEquals("You are near the demo booth. Open the app to see the booth special.",
				shadowOf(notification).getContentText().toString());
		// The saved intent of the notification's content intent names MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // the tap removes it
		// Coming back shows the booth content and sends its entry, while exactly one region stays
		// monitored.
		app.controller.restart().resume();
		app.idle();
		assertTrue(app.shows("Show this screen at the demo booth"));
		assertTrue(boothEntrySent(app));
		assertEquals(1, BeaconManager.getInstanceForApplication(app.activity).getMonitoredRegions().size());

		app.controller.pause().stop();
		Walk.boothBeaconInRange(app);
		// A region already handled posts no second notification on a later entry.
		assertEquals(0, notifications(app).size());
		app.controller.restart().resume();
		app.close();
	}

	@Test
	public void aRegionHandledInTheAppIsNotNotifiedLater() throws Exception {
		AppRun app = loggedInNearby();
		Walk.boothBeaconInRange(app);
		// The negative button dismisses the dialog without opening the booth, yet the region still
		// counts as handled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.idle();
		app.controller.pause().stop();
		Walk.boothBeaconInRange(app);
		// An entry handled in the foreground is not notified again after a stop.
		assertEquals(0, notifications(app).size());
		app.controller.restart().resume();
		app.close();
	}

	@Test
	public void withLocationDeniedTheBoothStaysHidden() throws Exception {
		// Logs in by hand, like loggedInNearby, except that the second permission prompt is
		// denied.
		AppRun app = new AppRun();
		Walk.bluetoothOn(app);
		app.tap("Agree");
		app.tap("Allow");
		// The first permission request is granted.
		app.answerPermissions(true);
		app.type(app.field("Email or access code"), "anna@example.com");
		app.type(app.field("Password"), "anna123");
		app.tap("Log In");
		app.idleFor(4000);
		app.tap("Skip");
		app.tap("Turn On");
		// The request after "Turn On" is denied, so the booth beacon is never acted on.
		app.answerPermissions(false);
		app.tap("Save");
		app.idleFor(1000);
		app.scrollTo("Exhibition");
		app.tap("Exhibition");
		Walk.boothBeaconInRange(app);
		assertFalse(app.shows("Booth special"));
		// Robolectric resets the latest dialog between tests, so null means this test showed no
		// alert dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
		app.close();
	}
}
