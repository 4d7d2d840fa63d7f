package com.cylara.mobiaudit.inbox;

import android.content.res.Resources;
import android.view.View;

/**
 * Receives the actions of the inbox cards: the button clicks (the clicked survey is the view's
 * tag), phone and e-mail links, and the empty-list notice. The inbox screen implements it.
 */
public interface InboxActionListener extends View.OnClickListener {

	Resources getResources();

	void callPhone(String phone);

	void sendEmail(String to, String subject, String body);

	void updateEmptyView();
}
