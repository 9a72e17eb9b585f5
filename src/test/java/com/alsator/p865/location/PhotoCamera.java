package com.alsator.p865.location;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera as a device takes a picture: Robolectric's camera hands the JPEG callback no bytes at all, this one the
 * JPEG of the scene in front of the lens.
 */
@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {

	/** The JPEG the next picture gives. */
	static byte[] scene;

	/** Another app holds the camera: opening it fails as on a device. */
	static boolean busy;

	@Implementation
	protected static Camera open(int cameraId) {
		if (busy)
			throw new RuntimeException("Fail to connect to camera service");
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	protected static Camera open() {
		return open(0);
	}

	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null)
			shutter.onShutter();
		if (jpeg != null)
			jpeg.onPictureTaken(scene, camera);
	}
}
