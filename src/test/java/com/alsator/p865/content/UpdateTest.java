/*
 * Runs content updates end to end through the server. publish copies the bundled assets into a
 * temporary folder and adds an icon file that only the server has. It then splices extra
 * containers into data.xml, points the server at the folder and publishes. resume pauses and
 * resumes the activity and then idles, because the update is checked on resume. Tests then move or
 * empty files in the folder to make downloads fail and check what the app keeps.
 */
package com.alsator.p865.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsator.p865.AppRun;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.model.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The content is updated from the server on resume (a newer package is downloaded, unpacked and shown; files
 * it names and the app lacks are fetched), and what a failing download leaves. Also the {contacts} link such a
 * package can bring.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class UpdateTest {

	/**
	 * The content names this file with ".png" added, but the app is expected to store it under
	 * this bare name.
	 */
	private static final String NewIcon = "0123456789abcdef0123456789abcdef";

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

	/** The server's package: the bundled one with the XML put before the programme and an icon only the server has. */
	private Path publish(String xml) throws Exception {
		Path folder = Files.createTempDirectory("package");
		// Only plain files are copied; subfolders of the assets are skipped.
		for (File file : new File("src/main/assets").listFiles())
			if (file.isFile())
				Files.copy(file.toPath(), folder.resolve(file.getName()));
		// An existing bundled asset is copied under the new name, so the server serves real image
		// bytes for it.
		Files.copy(Paths.get("src/main/assets/f16a8dcdb52842ede39d742fa9169721"), folder.resolve(NewIcon));
		String data = new String(Files.readAllBytes(folder.resolve("data.xml")), StandardCharsets.UTF_8);
		String programme = "<Container Type=\"SessionFolder\" Id=\"programme\"";
		// String.replace inserts the XML before every occurrence of the programme's opening tag.
		// An empty string leaves data.xml unchanged.
		Files.write(folder.resolve("data.xml"), data.replace(programme, xml + programme).getBytes(StandardCharsets.UTF_8));
		app.server.state().setAssets(folder);
		app.server.publishPackage();
		return folder;
	}

	private void resume() {
		app.controller.pause().resume();
		// One second of idling gives the download, the unpacking and any file fetches time to
		// finish.
		app.idleFor(1000);
	}

	@Test
	public void newerPackageIsShownAndItsMissingFileFetched() throws Exception {
		publish("<Container Type=\"Website\" Id=\"web-news\" Title=\"Late news\">"
				+ "<Property Name=\"Path\" Value=\"http://localhost/demo/news\"/>"
				+ "<Property Name=\"IconFileHash\" Value=\"" + NewIcon + ".png\" MediaType=\"image/png\" Size=\"832\" Width=\"96\" Height=\"96\"/>"
				+ "</Container>");
		// The update is not yet applied here; it only arrives at the next resume.
		assertFalse(app.shows("Late news"));
		resume();
		assertTrue(app.shows("Late news"));
		assertTrue(app.server.state().receivedRequests().contains("RequestResource"));
		assertTrue(new File(Globals.directoryFiles(), NewIcon).exists());
		// After the update, the model's project timestamp equals the published package's.
		assertEquals(app.server.state().packageTimestamp(), Model.getInstance().getProject().getTimestamp().intValue());
		app.screenshot("update-home");
	}

	@Test
	public void failedDownloadKeepsTheContentAndTriesAgain() throws Exception {
		Path folder = publish("<Container Type=\"Text\" Id=\"text-news\" Title=\"News\"><Property Name=\"Text\" Value=\"Doors open at 8.\"/></Container>");
		// The server now reads from a subfolder that does not exist, so the package request fails.
		app.server.state().setAssets(folder.resolve("missing")); // the package can't be read: 404
		resume();
		assertFalse(app.shows("Doors open at 8."));
		// The failed download leaves the earlier content shown.
		assertTrue(app.shows("Programme"));

		app.server.state().setAssets(folder);
		// Each resume checks again, so the same package arrives once the server can serve it.
		resume();
		assertTrue(app.shows("Doors open at 8."));
	}

	@Test
	public void aFileThatFailedIsFetchedAtTheNextResume() throws Exception {
		Path folder = publish("<Container Type=\"Website\" Id=\"web-news\" Title=\"Late news\">"
				+ "<Property Name=\"IconFileHash\" Value=\"" + NewIcon + ".png\" MediaType=\"image/png\" Size=\"832\" Width=\"96\" Height=\"96\"/>"
				+ "</Container>");
		// Files.move returns the new path, which is kept so the icon can be moved back later.
		Path icon = Files.move(folder.resolve(NewIcon), folder.resolve("later")); // the server lacks it for now: 404
		resume();
		// A missing file does not stop the package: its content is shown without the icon.
		assertTrue(app.shows("Late news"));
		assertFalse(new File(Globals.directoryFiles(), NewIcon).exists());

		Files.move(icon, folder.resolve(NewIcon));
		resume();
		assertTrue(new File(Globals.directoryFiles(), NewIcon).exists());
	}

	@Test
	public void aPackageWithEmptyDataKeepsTheContent() throws Exception {
		Path folder = publish("");
		// The data file is emptied after publishing, and the test expects the old home list to
		// remain.
		Files.write(folder.resolve("data.xml"), new byte[0]);
		resume();
		assertTrue(app.shows("Programme"));
	}

	@Test
	public void contactsLinkOpensTheDashboardOnContacts() throws Exception {
		// The {contacts} target of a Link opens the dashboard.
		publish("<Container Type=\"Link\" Id=\"link-contacts\" Title=\"My contacts\"><Property Name=\"TargetName\" Value=\"{contacts}\"/></Container>");
		resume();
		app.tap("My contacts");
		assertTrue(app.shows("My Event"));
		// The selected Contacts tab label shows which tab the link opened.
		assertTrue(app.texts("Contacts").get(0).isSelected());
	}
}
