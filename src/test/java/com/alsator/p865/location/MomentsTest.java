/*
 * Drives the app through AppRun to the photo booth and checks what a capture leads to.
 * PhotoCamera, registered as the Camera shadow in the config, fails to open while its static busy
 * flag is set and otherwise hands each picture the JPEG held in its static scene field.
 * boothWithPreview fills that shared state, logs in, opens the booth, grants the camera and plays
 * the surface callbacks. One test expects a busy camera to leave nothing to capture. The other
 * follows a capture through the share screen to a saved file and a feed post whose upload reaches
 * the server before the message.
 */
package com.alsator.p865.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.AppRun;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.view.templates.ContainerMomentsTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The photo booth with the device's back camera: a picture of the venue (a bundled 480 x 320 JPEG) framed by the
 * booth's overlay, saved to Pictures and posted to the feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = PhotoCamera.class)
public class MomentsTest {

	/**
	 * Depth-first search that returns the first matching view which is also shown, checking a view
	 * before its children; it returns null when no such view exists.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown())
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Logged in, the booth opened with the back camera allowed, and its preview given a surface. */
	private static AppRun boothWithPreview() throws Exception {
		// Camera id 0 is registered as back-facing, so the booth has a back camera to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// Stored in PhotoCamera's static field, these bytes become the JPEG that the next
		// takePicture delivers.
		PhotoCamera.scene = Files.readAllBytes(Paths.get("src/main/assets/575df96b68e0a59e21624478cd0215cd"));
		AppRun app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
		app.scrollTo("Shortcuts");
		app.tap("Shortcuts");
		app.tap("Take a moment");
		assertTrue(app.shows("Photo Booth"));
		app.answerPermissions(true); // the camera

		// Created, then changed to the view's measured size, in that order. After this,
		// aMomentIsTakenSavedAndPosted expects the preview to be running.
		SurfaceView preview = find(app.root(), SurfaceView.class); // the device gives the preview its surface
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, preview.getWidth(), preview.getHeight());
		}
		return app;
	}

	@Test
	public void aBusyCameraLeavesTheBoothWithoutPreviewOrCapture() throws Exception {
		// Set before the booth opens, so its camera open throws. The finally block clears the flag
		// so that later tests can open the camera.
		PhotoCamera.busy = true;
		try {
			AppRun app = boothWithPreview();
			ContainerMomentsTemplate booth = find(app.root(), ContainerMomentsTemplate.class);
			// The failed open leaves the booth without a camera object.
			assertNull(ReflectionHelpers.getField(booth, "_camera"));
			app.tap((View) ReflectionHelpers.getField(booth, "_buttonCapture"));
			assertFalse(app.shows("Share Photo"));
			app.close();
		} finally {
			PhotoCamera.busy = false;
		}
	}

	@Test
	public void aMomentIsTakenSavedAndPosted() throws Exception {
		AppRun app = boothWithPreview();
		ContainerMomentsTemplate booth = find(app.root(), ContainerMomentsTemplate.class);
		// The camera the booth holds must already be previewing before the shutter is pressed.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(booth, "_camera")).isPreviewing());
		app.tap((View) ReflectionHelpers.getField(booth, "_buttonCapture"));

		app.screenshot("moments-share");
		assertTrue(app.shows("Share Photo"));
		// With inJustDecodeBounds, only the dimensions are read from the file. The 480 x 320 scene
		// comes out with equal sides, so the framing made it square.
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(Globals.directoryCache(), "moment.jpg").getPath(), size);
		assertEquals(size.outWidth, size.outHeight); // square, framed

		app.tap("Save to Gallery");
		assertEquals("Photo saved to the gallery.", ShadowToast.getTextOfLatestToast());
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		// Exactly one file, named with 8 digits, an underscore, then 6 digits.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("Event App_\\d{8}_\\d{6}\\.jpg"));

		app.tap("Post to Feed");
		app.type(app.field("Write a message"), "At the demo booth");
		app.tap("Send");
		// Two seconds of idling let the upload and the message request complete.
		app.idleFor(2000);
		app.screenshot("moments-feed");
		List<String> received = app.server.state().receivedRequests();
		assertTrue(received.indexOf("RequestResourceUpload") >= 0);
		// indexOf gives the first occurrence. The check above rules out -1, so here the upload
		// must come before the message.
		assertTrue(received.indexOf("RequestResourceUpload") < received.indexOf("RequestMessage"));
		assertTrue(app.server.state().messageTexts().contains("At the demo booth"));
		assertTrue(app.shows("At the demo booth"));
		assertTrue(app.shows("News feed"));
		app.close();
	}
}
