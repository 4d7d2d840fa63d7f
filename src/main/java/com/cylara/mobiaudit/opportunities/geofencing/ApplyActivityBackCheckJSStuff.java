package com.cylara.mobiaudit.opportunities.geofencing;

import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.opportunities.ApplyActivity;

/**
 * Script bridge "BackCheck" of the back-check, quota report and self-assign pages: the page closes
 * ApplyActivity when the user is done with it.
 */
public class ApplyActivityBackCheckJSStuff {

	private final ApplyActivity activity;

	public ApplyActivityBackCheckJSStuff(ApplyActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void close() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.finish();
			}
		});
	}
}
