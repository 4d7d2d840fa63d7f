package com.cylara.mobiaudit.opportunities;

import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * Script bridge "MobiAuditApply" of the apply page: the page reports whether the application for
 * the opportunity went through, which ends ApplyActivity with that result.
 */
public class ApplyActivityJSStuff {

	private final ApplyActivity activity;

	public ApplyActivityJSStuff(ApplyActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void applySuccess() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent resultIntent = new Intent("RESULT_ACTION");
				resultIntent.putExtra("EXTRAKEY_SUCCESS", true);
				activity.setResult(ApplyActivity.RESULT_OK, resultIntent);
				activity.finish();
			}
		});
	}

	@JavascriptInterface
	public void applyFailure() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.finishWithFailure();
			}
		});
	}
}
