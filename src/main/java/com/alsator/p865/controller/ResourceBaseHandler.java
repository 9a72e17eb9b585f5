/*
 * Shrinks a photo file so that its longer side fits the maximum pixel size from Globals, rotates
 * it upright by its EXIF orientation and overwrites the same file as JPEG at quality 90. Decoding
 * first uses a sample size from Styles, then exact scaling brings the bitmap down to the limit.
 * The method returns the file on success and null when the EXIF read, the decode or the write
 * fails.
 */
package com.alsator.p865.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.alsator.p865.globals.Globals;
import com.alsator.p865.view.styles.Styles;

import java.io.File;
import java.io.FileOutputStream;

public class ResourceBaseHandler extends UserBaseHandler {

	// methods - protected

	protected File saveImage(File file) {
		// read exif orientation, file is required for this
		ExifInterface exif = null;

		try {
			// The orientation and size tags must be read before the file is overwritten below.
			exif = new ExifInterface(file.getAbsolutePath());
		} catch (Exception exception) {
			return null;
		}

		// A missing width or length tag reads as 0.
		int imageWith = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
		int imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

		Matrix matrix = null;
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		// Only the 90, 180 and 270 orientations create a matrix; any other value, mirrored ones
		// included, leaves the bitmap unrotated.
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix = new Matrix();
				matrix.preRotate(90);
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix = new Matrix();
				matrix.preRotate(180);
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix = new Matrix();
				matrix.preRotate(270);
				break;
		}

		// resize bitmap by given maximum pixel size (larger dimensional side of image)
		float imageMaxSize = Globals.maxImageUploadPixelSize();
		// Example: a maximum of 1600 and a 4000x3000 image give 0.4, so the target is 1600x1200; a
		// smaller image gives a ratio above 1, which is clamped to 1 so it is never enlarged.
		float imageRatio = imageMaxSize / (imageWith > imageHeight ? imageWith : imageHeight);

		if(imageRatio > 1.0f)
			imageRatio = 1.0f;

		// resize bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The full and target sizes let Styles choose a sample size, so the decoder reads a
		// reduced bitmap instead of the full image.
		options.inSampleSize = Styles.calculateInSampleSize(imageWith, imageHeight, (int)(imageWith * imageRatio), (int)(imageHeight * imageRatio));

		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		if(bitmap == null)
			return null;

		imageWith = bitmap.getWidth();
		imageHeight = bitmap.getHeight();

		// The ratio is recomputed from the decoded size, since sampling need not hit the target: a
		// 2000x1500 decode with maximum 1600 gives 0.8 and scales to 1600x1200.
		imageRatio = imageMaxSize / (imageWith > imageHeight ? imageWith : imageHeight);
		if(imageRatio > 1.0f)
			imageRatio = 1.0f;

		// scale bitmap
		if(imageRatio < 1.0f)
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)(imageWith * imageRatio), (int)(imageHeight * imageRatio), true);

		// rotate bitmap by exif orientation
		if(matrix != null)
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		// try to save
		try {
			// Writes over the original file, so the returned file is the same path with the new
			// content.
			FileOutputStream stream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			stream.close();
		} catch (Exception exception) {
			return null;
		}

		return file;
	}
}
