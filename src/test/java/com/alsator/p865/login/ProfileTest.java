/*
 * Covers editing Anna's profile: text fields, switches, questions whose answers show or hide other
 * questions, and a photo taken with the camera or picked from the gallery. It then saves and
 * checks what app.server stored and what the reopened profile shows. @Before logs in and opens the
 * profile, using the messages switch label as the sign that it is shown. Server values are read by
 * user 1's metadata numbers (6 holds the company, 22 the phone switch) and by question
 * identifiers. The helpers find an EditText by its text, the check box after a label, and write a
 * small JPEG.
 */
package com.alsator.p865.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alsator.p865.AppRun;
import com.alsator.p865.globals.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Edit the profile (fields, switches, questions and their conditions, photo), save it to the server and see
 * the server's answer on reopening.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileTest {

	private AppRun app;

	@Before
	public void openProfile() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.tap("Profile");
		app.tap("Anna Arnold");
		assertTrue(app.shows("Allow messages from other attendees"));
	}

	@After
	public void close() {
		app.close();
	}

	@Test
	public void editTakePhotoSaveAndReopen() throws Exception {
		EditText company = fieldWithText("Example Corp");
		app.type(company, "New Corp");
		app.tap(switchAfter("Show my phone number to other attendees"));
		app.tap("Manager");
		// Choosing Manager hides the programming languages question.
		assertFalse(app.shows("Which programming languages do you use?"));

		app.tap("Take Photo");
		app.answerPermissions(true);
		Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result below carries no data Intent. The picture therefore has to be in
		// capture.jpg in the app's files directory before the result is delivered.
		writeJpeg(new File(Globals.directoryFiles(), "capture.jpg"));
		shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null);
		app.idle();
		assertTrue(app.clickable("Remove Photo").isEnabled());

		app.tap("Save");
		List<String> received = app.server.state().receivedRequests();
		// The photo must be uploaded before the last profile update is sent.
		assertTrue(received.indexOf("RequestResourceUpload") < received.lastIndexOf("RequestUserUpdate"));
		assertEquals("New Corp", app.server.state().metadatas(1).get(6));
		assertEquals("1", app.server.state().metadatas(1).get(22));
		assertEquals("a-role-manager", app.server.state().answers(1).get("q-role"));
		// A question hidden by its condition has no stored answer.
		assertNull(app.server.state().answers(1).get("q-languages"));
		// A successful save leaves the profile screen.
		assertFalse(app.shows("Allow messages from other attendees"));

		app.tap("Anna Arnold");
		assertEquals("New Corp", fieldWithText("New Corp").getText().toString());
		assertTrue(switchAfter("Show my phone number to other attendees").isChecked());
		assertFalse(app.shows("Which programming languages do you use?"));
		assertTrue(app.clickable("Remove Photo").isEnabled());
		app.screenshot("profile-reopened");
	}

	@Test
	public void chooseFromGalleryThenRemoveLeavesNoPhoto() throws Exception {
		assertFalse(app.clickable("Remove Photo").isEnabled());
		app.tap("Choose from Gallery");
		Intent gallery = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picked = new File(app.activity.getCacheDir(), "picked.jpg");
		writeJpeg(picked);
		// The gallery result carries the picked file's URI as its data.
		shadowOf(app.activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		app.idle();
		assertTrue(app.clickable("Remove Photo").isEnabled());

		app.tap("Remove Photo");
		assertFalse(app.clickable("Remove Photo").isEnabled());
		app.tap("Save");
		// Once the photo is removed, saving sends the profile without any upload.
		assertFalse(app.server.state().receivedRequests().contains("RequestResourceUpload"));
		assertTrue(app.server.state().receivedRequests().contains("RequestUserUpdate"));
	}

	@Test
	public void aConditionShowsTheQuestionOnlyForItsAnswer() {
		// At the start the question is shown. Student hides it, and Developer brings it back.
		assertTrue(app.shows("Which programming languages do you use?"));
		app.tap("Student");
		assertFalse(app.shows("Which programming languages do you use?"));
		app.tap("Developer");
		assertTrue(app.shows("Which programming languages do you use?"));
	}

	@Test
	public void saveWithoutServerTellsItFailedAndStays() {
		app.type(fieldWithText("Example Corp"), "New Corp");
		// The server is stopped after the edit, so only the save fails.
		app.server.stop();
		app.tap("Save");
		assertEquals("That did not work. Please try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.shows("Allow messages from other attendees"));
		// After a failed save the user stays on the profile with Save still enabled, so they can
		// retry.
		assertTrue(app.clickable("Save").isEnabled());
	}

	/**
	 * Returns the first EditText among the views showing the text, skipping labels with the same
	 * text. If there is none, it throws AssertionError.
	 */
	private EditText fieldWithText(String text) {
		for (TextView view : app.texts(text))
			if (view instanceof EditText)
				return (EditText) view;
		throw new AssertionError("no field with " + text);
	}

	/** The switch shown beside the label (the next check box among the label's siblings). */
	private CheckBox switchAfter(String label) {
		View view = app.texts(label).get(0);
		ViewGroup parent = (ViewGroup) view.getParent();
		// The search starts just after the label, so a check box before it among the siblings is
		// never taken.
		for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) instanceof CheckBox)
				return (CheckBox) parent.getChildAt(i);
		throw new AssertionError("no switch after " + label);
	}

	/**
	 * Writes a 64 x 48 JPEG of one solid colour at quality 90, creating the parent directories
	 * first. try-with-resources closes the stream even when compress fails.
	 */
	static void writeJpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 60, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
