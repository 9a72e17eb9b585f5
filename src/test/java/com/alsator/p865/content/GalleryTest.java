package com.alsator.p865.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alsator.p865.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The gallery on the home list shows its images one at a time with their titles and texts; next and
 * previous page through them and wrap around.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GalleryTest {

	private AppRun app;

	@Before
	public void start() throws Exception {
		app = new AppRun();
		app.loginAs("anna@example.com", "anna123");
	}

	@After
	public void close() {
		app.close();
	}

	@Test
	public void galleryPagesThroughItsImages() throws Exception {
		app.scrollTo("The venue on a sunny morning.");
		assertTrue(app.shows("Outside the venue"));
		// The image view has no text, so it is found by its field; the cast fails unless it holds
		// a bitmap.
		ImageView image = (ImageView) Screen.button(app, "_currentMediaView");
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

		app.tap(Screen.button(app, "_buttonNext"));
		assertTrue(app.shows("The main hall before the keynote."));
		assertFalse(app.shows("Outside the venue"));
		app.screenshot("gallery");

		// One next from the second image is already past the last, so the gallery holds two images
		// here.
		app.tap(Screen.button(app, "_buttonNext")); // past the last: the first again
		assertTrue(app.shows("Outside the venue"));
		app.tap(Screen.button(app, "_buttonPrev")); // before the first: the last
		assertTrue(app.shows("Main hall"));
	}
}
