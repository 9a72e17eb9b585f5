package com.alsator.p865.location;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alsator.p865.AppRun;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.service.MonitoringStatus;

/**
 * Steps of this area's runs that a user or the device does: the wizard with nearby content turned on, a device with
 * Bluetooth LE switched on, a beacon in range, leaving the app and coming back, a tap at a point of the window.
 */
final class Walk {

	private Walk() {
	}

	/** The device has Bluetooth LE, switched on. */
	static void bluetoothOn(AppRun app) {
		// Both the feature and an enabled adapter are needed for Bluetooth LE to count as on.
		Context context = app.activity.getApplicationContext();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
	}

	/** The demo booth's beacon comes in range: the beacon library's own monitoring takes it from its detection on. */
	static void boothBeaconInRange(AppRun app) {
		// Received at -60 dBm against a calibrated -59 dBm, so the beacon reads as close by.
		Beacon beacon = new Beacon.Builder().setId1("3d1b6c1e-8a5f-4b7e-9c2d-5e0f1a2b3c4d").setId2("1").setId3("1")
				.setRssi(-60).setTxPower(-59).build();
		MonitoringStatus.getInstanceForApplication(app.activity.getApplicationContext()).updateNewlyInsideInRegionsContaining(beacon);
		// Runs the main looper so the monitoring callbacks reach the app before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user leaves the app for the home screen and comes back. */
	static void leaveAndReturn(AppRun app) {
		// Stopping, not only pausing, runs the app's return-from-background path on restart.
		app.controller.pause().stop();
		app.controller.restart().resume();
		app.idle();
	}

	/** The first-run wizard as AppRun.loginAs walks it, but with nearby content turned on and location allowed. */
	static void loginWithNearbyContent(AppRun app, String login, String password) {
		app.tap("Agree");
		app.tap("Allow");
		// Storage permission. The second call answers location once nearby content is turned on.
		app.answerPermissions(true);
		app.type(app.field("Email or access code"), login);
		app.type(app.field("Password"), password);
		app.tap("Log In");
		app.idleFor(4000);
		app.tap("Skip");
		app.tap("Turn On");
		app.answerPermissions(true);
		app.tap("Save");
		app.idleFor(1000);
	}

	/** A finger's tap at the point of the window (pixels), reaching whatever view lies on top there. */
	static void tapAt(AppRun app, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
		// The up follows 50 ms after the down, short enough to count as a tap and not a long
		// press.
		android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
		// Dispatched at the root, so the coordinates are relative to the root view.
		app.root().dispatchTouchEvent(down);
		app.root().dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		app.idle();
	}
}
