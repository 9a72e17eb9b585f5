/*
 * The tests log in as Anna, user 1, and handle contacts with Ben, user 2, partly through the UI
 * and partly through requests sent as Ben's device with People.send. After a server change, a test
 * waits with clockPasses and then calls People.resume, so the app syncs and shows the new message
 * from its second on. The checks cover dialogs, buttons shown or hidden, and the server's record:
 * request names received, message texts and contact pairs.
 */
package com.alsator.p865.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Contact requests from a profile, confirming one from its notification, vCard links, the Contacts tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ContactsTest {

	/**
	 * Null until a test creates the run, which is why close checks it.
	 */
	private AppRun app;

	@After
	public void close() {
		if (app != null)
			app.close();
	}

	@Test
	public void requestAContactFromAProfileOnlyOnce() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.scrollTo("Attendees");
		app.tap("Attendees");
		app.tap("Anna Arnold");
		// A user's own profile offers no Add Contact button.
		assertFalse("not oneself", app.shows("Add Contact"));
		// The leftmost navigation button goes back to the list.
		app.tap(People.navigationButtons(app).get(0));

		app.tap("Ben Baker");
		// Taken before the tap, so waiting past this second plus one is sure to pass the notice
		// message's own second.
		long requested = java.time.Instant.now().getEpochSecond();
		app.tap("Add Contact");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Request Sent", shadowOf(dialog).getTitle().toString());
		// The button goes away once the request is sent, so the same request cannot be sent twice.
		assertFalse("not twice", app.shows("Add Contact"));
		assertTrue(app.server.state().receivedRequests().contains("RequestContact"));
		// Ben is told and may confirm.
		assertTrue(app.server.state().messageTexts().contains("Anna Arnold would like to add you as a contact."));
		People.clockPasses(requested + 1);
		People.resume(app);
		// After the sync, Anna's chat with Ben shows no Accept Contact, because only the receiver
		// may confirm.
		app.tap("Chat");
		assertFalse("the notice is Ben's only", app.shows("Accept Contact"));
	}

	@Test
	public void confirmARequestFromItsNotificationThenSeeTheContact() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		long requested = java.time.Instant.now().getEpochSecond();
		// Ben asks to add UserId 1, Anna; numbers are doubles, as send itself passes UserId.
		People.send(app, 2, "RequestContact", "Contacts", People.list(People.map("ClassIdentifier", "RequestContactContact",
				"UserId", 1.0, "CreatedOn", 1.0)));
		// Waits until after the second taken before the request, so the resulting notification is
		// shown.
		People.clockPasses(requested);
		People.resume(app);

		// On the home screen the leftmost navigation button is the bell.
		app.tap(People.navigationButtons(app).get(0));
		assertTrue(app.shows("Notifications"));
		app.tap("Ben Baker would like to add you as a contact.");
		app.tap("Chat");
		app.tap("Accept Contact");
		assertFalse(app.shows("Accept Contact"));
		// The server now records users 1 and 2 as contacts.
		assertTrue(app.server.state().areContacts(1, 2));

		// A further sync, so the Contacts tab includes the new contact.
		People.resume(app);
		app.tap("Profile");
		app.tap("Contacts");
		app.screenshot("contacts-tab");
		assertTrue(app.shows("Ben Baker"));
	}

	@Test
	public void aVCardLinkOpensOutsideTheApp() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		// Stamped one second back, so the message is visible right away without waiting for the
		// clock.
		People.send(app, 2, "RequestMessage", "Message", People.map("Identifier", "vcard-ben", "Receiver", People.Anna,
				"Text", "My card", "SenderRoleId", 0.0, "ReceiverRoleId", 0.0,
				"PropertyCreatedOn", (double) (java.time.Instant.now().getEpochSecond() - 1),
				"VisibleFrom", (double) (java.time.Instant.now().getEpochSecond() - 1),
				"Data", People.map("5", "http://localhost/demo/ben.vcf")));
		People.resume(app);

		app.tap("Inbox");
		app.tap("Ben Baker");
		app.tap("Save to Address Book");
		// The activity started by the tap; VIEW with the link's URL means the card opens outside
		// the app.
		Intent opened = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost/demo/ben.vcf", opened.getDataString());
	}
}
