/*
 * Stand-in for the barcode scanner's camera activity (a device, not rebuilt here).
 * With no camera it ends at once without a scan, as the scanner does when the user leaves it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
