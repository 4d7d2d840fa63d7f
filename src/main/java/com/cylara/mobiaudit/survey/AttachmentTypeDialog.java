/*
 * Dialog fragment that shows the audio, image and video choices from the file_chooser layout.
 * Callers must call setup before the view is created, because onCreateView attaches the stored
 * click listener to all three rows. onCancel forwards cancellation to the stored cancel listener.
 * The question id and callback names are only held for the caller to read back through the
 * getters, and the fragment's own onClick does nothing.
 */
package com.cylara.mobiaudit.survey;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;

public class AttachmentTypeDialog extends DialogFragment implements View.OnClickListener {

	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	private void bindLabels(View view) {
		TextView textView1 = (TextView) view.findViewById(R.id.textView1);
		// Only textView1 and textView2 get localized labels here.
		textView1.setText(localize("filetype_image"));
		TextView textView2 = (TextView) view.findViewById(R.id.textView2);
		textView2.setText(localize("filetype_audio"));

	}

	/**
	 * These values live only in fields, and onSaveInstanceState adds nothing to the bundle, so a
	 * recreated dialog has them null until setup runs again.
	 */
	View.OnClickListener clickListener;
	DialogInterface.OnCancelListener cancelListener;
	String questionId;
	String successCallback;
	String failCallback;

	public String getQuestionId() {
		return questionId;
	}

	/**
	 * Must run before onCreateView, since the rows take clickListener at that point. A null
	 * listener leaves them without a click handler.
	 */
	public void setup(View.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener, String questionId, String successCallback, String failCallback) {
		this.clickListener = clickListener;
		this.cancelListener = cancelListener;
		this.questionId = questionId;
		this.successCallback = successCallback;
		this.failCallback = failCallback;

	}

	public String getSuccessCallback() {
		return successCallback;
	}

	public String getFailCallback() {
		return failCallback;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MobiAuditApplication.getInstance().refreshLocale();
		Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogStyle);
		// remove the default title
		View title = dialog.findViewById(R.id.title);
		// The lookup is null-checked because the new dialog may hold no view with this id.
		if (title != null) {
			title.setVisibility(View.GONE);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MobiAuditApplication.getInstance().refreshLocale();
		setCancelable(true);
		View view = inflater.inflate(R.layout.file_chooser, container, false);
		bindLabels(view);
		LinearLayout audioButton = (LinearLayout) view.findViewById(R.id.audioLayout);
		audioButton.setOnClickListener(clickListener);
		LinearLayout imageButton = (LinearLayout) view.findViewById(R.id.imageLayout);
		imageButton.setOnClickListener(clickListener);
		LinearLayout videoButton = (LinearLayout) view.findViewById(R.id.videoLayout);
		videoButton.setOnClickListener(clickListener);

		getDialog().setTitle(localize("R.string.title_attachment_type"));
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The cancel listener is optional; the dialog still cancels normally without one.
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

}
