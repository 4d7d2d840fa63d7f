/*
 * Runs the camera preview and hands each frame to a ZXing reader. onResume checks the camera
 * permission and then opens the camera. The preview starts in surfaceCreated, which the surface
 * calls or startCamera calls directly, so the surface and the camera may be ready in either order.
 * The first decoded frame ends the activity, and onPause releases the camera.
 */
package com.cylara.mobiaudit.barcodeScanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.NEWmobiAudit.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Shows the camera preview and decodes its frames with ZXing until a barcode is found; returns
 * RESULT_OK with "SCAN_RESULT" (the text) and "SCAN_RESULT_FORMAT" (the format name), as the
 * ZXing scanner app does. Back, or no camera, returns RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class SimpleScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "SimpleScannerActivity";
	private static final int REQUEST_CAMERA = 8875;

	private final MultiFormatReader reader = new MultiFormatReader();
	private SurfaceHolder holder;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_scanner);
		holder = ((SurfaceView) findViewById(R.id.scannerPreview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runtime permissions exist from API 23, and without the grant the camera is not opened
		// yet.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
			return;
		}
		startCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant needs no action here, since onResume runs again when the dialog closes. A denial
		// or an empty result cancels the scan.
		if (requestCode == REQUEST_CAMERA
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCamera();
	}

	private void startCamera() {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			// Camera.open gives null when there is no back-facing camera, and throwing sends that
			// case to the cancel path below.
			if (camera == null) {
				throw new RuntimeException("no back camera");
			}
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			// An existing surface gets no new surfaceCreated call, as after a pause, so the
			// preview starts here.
			if (holder.getSurface() != null && holder.getSurface().isValid()) {
				surfaceCreated(holder);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "camera not available", e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void stopCamera() {
		if (camera != null) {
			// The callback is removed first so no frame reaches onPreviewFrame for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The surface may appear before the camera opens, as while the permission is pending, and
		// startCamera then starts the preview itself.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "preview failed", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
		if (camera == null) {
			return;
		}
		// Preview frames use the default NV21 format, whose first width*height bytes are
		// luminance. At 640x480 that is the first 307200 bytes.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return; // no code in this frame
		} finally {
			// Runs after each attempt, hit or miss, so reader state from one frame is not kept for
			// the next.
			reader.reset();
		}
		Intent intent = new Intent();
		intent.putExtra("SCAN_RESULT", result.getText());
		intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
		setResult(RESULT_OK, intent);
		stopCamera();
		finish();
	}
}
