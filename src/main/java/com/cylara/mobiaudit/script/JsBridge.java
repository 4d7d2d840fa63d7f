package com.cylara.mobiaudit.script;

import android.webkit.WebView;

/**
 * Runs a script (such as a callback made by ScriptCallFormatter) in the page of a WebView, on the
 * WebView's thread.
 */
public class JsBridge {

	public static void runScript(final WebView webView, final String script) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		});
	}
}
