package com.alsator.p865;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does, against the local stand-in server, and writes target/screens/start.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		AppRun app = new AppRun();
		// screenshot returns the file it wrote; its path is printed because the class comment runs
		// Maven with -q, which hides everything else.
		System.out.println("Screenshot: " + app.screenshot("start").getAbsolutePath());
		app.close();
	}
}
