/*
 * Each test starts a fresh AppRun and walks through the consent, permission and login screens to
 * the push consent step. It then taps through the push and nearby steps and checks three things:
 * the screen shown, the push token the server holds for user 1, and the permissions the activity
 * asked for. The setup asserts the push prompt itself, so if that step moves, every test fails
 * there rather than further on.
 */
package com.alsator.p865.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The push consent step (Allow registers and sends the token, Skip goes on without) and the nearby
 * content step (Turn On asks for location, Skip goes on).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PushAndNearbyStepTest {

	/**
	 * Replaced inside one test by a second run, so the after method closes whichever run is
	 * current.
	 */
	private AppRun app;

	@Before
	public void toPushStep() throws Exception {
		app = new AppRun();
		app.tap("Agree");
		app.tap("Allow");
		// Grants the request that the first Allow triggered, so the login screen can appear.
		app.answerPermissions(true);
		app.type(app.field("Email or access code"), "anna@example.com");
		app.type(app.field("Password"), "anna123");
		app.tap("Log In");
		// Lets 4000 ms of scheduled work run, so the login reply is handled and the push step is
		// on screen before the assertion.
		app.idleFor(4000);
		assertTrue(app.shows("Allow notifications to get news and messages during the event."));
	}

	@After
	public void close() {
		app.close();
	}

	@Test
	public void allowSendsTheTokenAndTheConsentHoldsOnTheNextStart() throws Exception {
		app.tap("Allow");
		// User 1 is the account that just logged in; a non-null token means the Allow tap
		// registered and sent it.
		String token = app.server.state().pushToken(1);
		assertNotNull(token);
		assertTrue(app.shows("Turn on wireless beacon detection"));

		// The stored consent registers again on the next start, with the same token.
		app.close();
		// A second start of the app, which must skip the push step without asking again.
		app = new AppRun();
		assertEquals(token, app.server.state().pushToken(1));
		assertTrue(app.shows("Turn on wireless beacon detection"));
	}

	@Test
	public void skipGoesOnWithoutToken() {
		app.tap("Skip");
		assertTrue(app.shows("Turn on wireless beacon detection"));
		assertNull(app.server.state().pushToken(1));
		// Checks that no RequestPush reached the server at all, not only that no token was stored.
		assertTrue(!app.server.state().receivedRequests().contains("RequestPush"));
	}

	@Test
	public void nearbyTurnOnAsksForLocationAndGoesOnToTheProfile() {
		app.tap("Skip");
		app.tap("Turn On");
		// The newest permission request the activity made; the Turn On tap must have produced it.
		ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		app.answerPermissions(true);
		assertTrue(app.shows("Allow messages from other attendees"));

		app.tap("Save");
		app.idleFor(1000);
		assertTrue(app.shows("Programme"));
	}

	@Test
	public void nearbySkipGoesOnWithoutAsking() {
		app.tap("Skip");
		// Taken before the nearby Skip; if that Skip asked for a permission, the last request
		// would change and the equality below would fail.
		ShadowActivity.PermissionsRequest storage = shadowOf(app.activity).getLastRequestedPermission();
		app.tap("Skip");
		assertEquals(storage, shadowOf(app.activity).getLastRequestedPermission());
		assertTrue(app.shows("Allow messages from other attendees"));
	}
}
