package com.cylara.bridge;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;

/**
 * The message bar of a web page screen: a text with a retry and a logout button, shown over the
 * page when it cannot be loaded.
 */
public class ToolbarController {

	private View bar;
	private TextView message;
	private Button retryButton;
	private Button logoutButton;

	/** Finds the bar inside the screen's root view; it starts hidden. */
	public void attach(View root) {
		bar = root.findViewById(R.id.message_bar);
		message = (TextView) root.findViewById(R.id.message_text);
		retryButton = (Button) root.findViewById(R.id.button_retry);
		logoutButton = (Button) root.findViewById(R.id.button_logout);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setRetryText(String text) {
		retryButton.setText(text);
	}

	public void setLogoutText(String text) {
		logoutButton.setText(text);
	}

	public void setRetryListener(View.OnClickListener listener) {
		retryButton.setOnClickListener(listener);
	}

	public void setLogoutListener(View.OnClickListener listener) {
		logoutButton.setOnClickListener(listener);
	}

	public void setLogoutVisible(boolean visible) {
		logoutButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void show() {
		bar.setVisibility(View.VISIBLE);
	}

	public void hide() {
		bar.setVisibility(View.GONE);
	}
}
