/*
 * These tests seed users and profile data on the server, log in as Anna, and open the Attendees
 * list. They read the list's top-to-bottom order with People.order, which sorts found text views
 * by screen position. The first test also switches the sort, filters with the search field, and
 * opens a profile whose photo must be fetched and drawn. The second checks where users without a
 * last name go.
 */
package com.alsator.p865.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Map;

import server.ServerState;

/** The attendee list, its search and sorting, and a person's profile with the photo from the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AttendeesTest {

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
	public void searchSortAndOpenAProfileWithPhoto() throws Exception {
		app = new AppRun();
		// Zoe Abbott is first by last name but last by first name, so she shows which of the two
		// sort orders is in effect.
		app.server.state().addUser(0, "zoe@example.com", "zoe123", "Zoe", "Abbott", true);
		// Ben's device has uploaded his photo and saved it in his profile.
		Map<String, Object> photo = People.send(app, 2, "RequestResourceUpload",
				new ServerState.Upload("capture.jpg", People.jpeg(Color.GREEN)));
		// The reply map from the upload becomes Ben's Photo, so his profile points at the uploaded
		// green JPEG.
		People.send(app, 2, "RequestUserUpdate", "User", People.map("Photo", photo));
		app.loginAs("anna@example.com", "anna123");

		// Brought into view first so that the tap reaches the entry.
		app.scrollTo("Attendees");
		app.tap("Attendees");
		// Confirmed attendees only (Carl is not), by last name first.
		assertEquals(Arrays.asList("Zoe Abbott", "Anna Arnold", "Ben Baker"), People.order(app, "Zoe", "Anna", "Ben"));
		assertFalse(app.shows("Carl"));

		// The second image button from the left, after the back button, opens the sort choices.
		app.tap(People.navigationButtons(app).get(1));
		app.tap("Sort by First Name");
		assertEquals(Arrays.asList("Anna Arnold", "Ben Baker", "Zoe Abbott"), People.order(app, "Zoe", "Anna", "Ben"));

		// "BE" matches Ben in Ben Baker, but neither Anna Arnold nor Zoe Abbott contains "be" in
		// any case, so only Ben remains and the match ignores case.
		app.type(People.searchField(app), "BE");
		assertTrue(app.shows("Ben Baker"));
		assertFalse(app.shows("Anna Arnold"));
		assertFalse(app.shows("Zoe Abbott"));

		app.tap("Ben Baker");
		app.screenshot("attendee-ben");
		assertTrue(app.shows("Product manager"));
		// The profile photo was fetched from the server, not taken from a local copy.
		assertTrue(app.server.state().receivedRequests().contains("RequestResource"));
		// The parent of Ben's name text is the profile header that holds his photo.
		assertTrue(People.showsGreenImage((View) app.texts("Ben Baker").get(0).getParent()));
	}

	@Test
	public void attendeesWithoutLastNameFollowTheOthersByFirstName() throws Exception {
		app = new AppRun();
		// A null last name.
		app.server.state().addUser(0, "zed@example.com", "zed123", "Zed", null, true);
		app.server.state().addUser(0, "amy@example.com", "amy123", "Amy", null, true);
		app.loginAs("anna@example.com", "anna123");

		app.scrollTo("Attendees");
		app.tap("Attendees");
		// Anna Arnold and Ben Baker, who have last names, come first by last name; Amy and Zed
		// follow by first name, with Amy first although Zed was added first.
		assertEquals(Arrays.asList("Anna Arnold", "Ben Baker", "Amy", "Zed"), People.order(app, "Zed", "Amy", "Anna", "Ben"));
	}
}
