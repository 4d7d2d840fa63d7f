/*
 * Checks that SimpleScannerActivity keeps running when a preview frame holds no code, and finishes
 * with RESULT_CANCELED when the camera permission is denied. frameShowing builds a synthetic NV21
 * frame that is white, with an optional QR code drawn in; cameraOf reads the activity's private
 * camera field by reflection so a frame can be fed to its preview callback.
 */
package com.cylara.mobiaudit.barcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The scanner keeps looking until a frame holds a code, and gives up without the camera. */
@RunWith(RobolectricTestRunner.class)
public class SimpleScannerActivityTest {

	/** A camera preview frame (NV21 luminance plane first) showing a QR code of text. */
	@SuppressWarnings("deprecation")
	public static byte[] frameShowing(Camera camera, String text) throws WriterException {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 takes width*height luminance bytes plus half as many chroma bytes; a 640x480
		// preview gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// A value of 255 makes every luminance byte white, so an unfilled frame is blank.
		java.util.Arrays.fill(frame, (byte) 255);
		if (text != null) {
			// The code is square and sized to the shorter side so that it fits inside the frame.
			int side = Math.min(size.width, size.height);
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (code.get(x, y)) {
						// Each dark module sets one luminance byte to 0; the row stride is the
						// full width, so the code sits in the top-left corner and only the
						// luminance plane is touched.
						frame[y * size.width + x] = 0;
					}
				}
			}
		}
		return frame;
	}

	@SuppressWarnings("deprecation")
	public static Camera cameraOf(Activity scanner) {
		return ReflectionHelpers.getField(scanner, "camera");
	}

	@Test
	public void blankFramesKeepScanning() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Activity activity = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
		Camera camera = cameraOf(activity);
		// A null text gives a blank frame, and the scanner must not finish on it.
		shadowOf(camera).invokePreviewCallback(frameShowing(camera, null));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refusedCameraCancels() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		Activity activity = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
		// The denial is delivered directly under request code 8875, with no dialog involved.
		activity.onRequestPermissionsResult(8875, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
