package com.alsator.p865.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.alsator.p865.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The venue map (600 x 400 px, upper left corner 46.9500,7.4450, lower right 46.9460,7.4500, venue pin at 400,100):
 * its page in the web view and the user's pin (24 x 24 px, drawn centred on the user's point).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MapTest {

	/**
	 * The user's pin as the map page writes it. The offsets may be negative, since a pin near the
	 * edge overhangs the map.
	 */
	private static final Pattern UserPin = Pattern.compile("src=\"icon_map_pin\" style=\"position:absolute; left:(-?\\d+)px; top:(-?\\d+)px\"");

	private static AppRun openMap(boolean allowLocation) throws Exception {
		AppRun app = new AppRun();
		Walk.bluetoothOn(app);
		// The GPS provider must be enabled, or the simulated locations below are never delivered.
		shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (allowLocation)
			Walk.loginWithNearbyContent(app, "anna@example.com", "anna123");
		else
			app.loginAs("anna@example.com", "anna123");
		app.scrollTo("Venue map");
		app.tap("Venue map");
		return app;
	}

	private static void userAt(AppRun app, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// A fresh time and elapsed time, so the app treats the fix as current rather than stale.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		app.idle();
	}

	private static String page(AppRun app) {
		return shadowOf(AppRun.shown(app.root(), WebView.class)).getLastLoadDataWithBaseURL().data;
	}


	/** The centre of the user's pin on the map, in map pixels. */
	private static int[] userPin(AppRun app) {
		Matcher pin = UserPin.matcher(page(app));
		assertTrue("no user pin", pin.find());
		// Adds half the 24 px pin to get its centre. A left of 108 gives 120.
		return new int[] { Integer.parseInt(pin.group(1)) + 12, Integer.parseInt(pin.group(2)) + 12 };
	}

	@Test
	public void theUsersPinFollowsTheLocation() throws Exception {
		AppRun app = openMap(true);
		assertTrue(page(app).contains("width:600px; height:400px; background-image:url('680fd23af0ccb814b08e27e6580dd976')"));
		// The venue pin's point is 400,100, so its box starts 8 px up and left of it.
		assertTrue(page(app).contains("left:392px; top:92px")); // the venue pin
		assertFalse(UserPin.matcher(page(app)).find());

		// Latitude spans 0.0040 over 400 px and longitude 0.0050 over 600 px. 0.0010 down gives
		// 100 px, and 0.0010 across gives 120 px.
		userAt(app, 46.9490, 7.4460); // a quarter down, a fifth across
		int[] pin = userPin(app);
		// 2 px of slack for rounding.
		assertEquals(120, pin[0], 2);
		assertEquals(100, pin[1], 2);

		app.idleFor(3000); // the app asks for an update every 3 s at most
		// 0.0030 down gives 300 px. The longitude is unchanged, so x stays at 120.
		userAt(app, 46.9470, 7.4460); // further south: the pin moves down, not across
		pin = userPin(app);
		assertEquals(120, pin[0], 2);
		assertEquals(300, pin[1], 2);
		app.close();
	}

	@Test
	public void noPinOutsideTheMap() throws Exception {
		AppRun app = openMap(true);
		// 0.0020 north of the map's top edge.
		userAt(app, 46.9520, 7.4460); // north of the map
		assertFalse(UserPin.matcher(page(app)).find());
		app.close();
	}

	@Test
	public void noPinWithoutLocationAccess() throws Exception {
		AppRun app = openMap(false);
		userAt(app, 46.9490, 7.4460);
		assertFalse(UserPin.matcher(page(app)).find());
		assertTrue(page(app).contains("left:392px; top:92px"));
		app.close();
	}
}
