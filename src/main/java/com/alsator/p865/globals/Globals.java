package com.alsator.p865.globals;

import android.content.Context;

import com.alsator.p865.MainActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Application wide settings and file helpers.
 */
public class Globals {

	/**
	 * Name of the setting that points the app at its server; the start and the tests set it to the local server.
	 */
	public static final String InterfaceURLProperty = "com.alsator.p865.interfaceURL";

	public static String interfaceURL() {
		// The property is read on every call, so setting it later still changes the target of the
		// next request.
		return System.getProperty(InterfaceURLProperty, "http://localhost:8080/interface");
	}

	public static String interfaceAESKey() {
		return "p865InterfaceKey";
	}

	public static String notificationDataKey() {
		return "notificationData";
	}

	public static String sharedPreferencesKey() {
		return "MainSharedPreferencesKey";
	}

	public static float maxImageUploadPixelSize() {
		return 1024;
	}

	public static String linkedInClientId() {
		return "";
	}

	public static String linkedInClientSecret() {
		return "";
	}

	public static String GoogleCloudMessagingSenderId() {
		return "p865";
	}

	public static File directoryProjects() {
		// Resolved anew on each call from the shared activity's files folder. The folder itself is
		// not created here.
		return new File(MainActivity.getSharedActivity().getFilesDir(), "projects");
	}

	public static File directoryFiles() {
		return new File(MainActivity.getSharedActivity().getFilesDir(), "files");
	}

	public static File directoryCache() {
		return MainActivity.getSharedActivity().getCacheDir();
	}

	public static boolean copy(File source, File destination) {
		return copy(source, destination, true);
	}

	public static boolean copy(File source, File destination, boolean overwrite) {
		// With overwrite false an existing destination is left alone, and the result is false, the
		// same as a failed copy.
		if (destination.exists() && !overwrite)
			return false;
		try {
			FileUtils.copyFile(source, destination);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the asset named like the file to the file; false when there is no such asset.
	 */
	public static boolean copyAssetToFile(File file, Context context) {
		// A missing asset makes open throw, which ends in the catch and gives false.
		try (InputStream in = context.getAssets().open(file.getName())) {
			// The parent folder must exist before FileOutputStream can create the file. The result
			// is ignored because the folder may already be there.
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
