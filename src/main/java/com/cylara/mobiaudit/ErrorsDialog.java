package com.cylara.mobiaudit;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncError;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the errors of the last sync, one block per profile, in the order they were reported.
 */
public class ErrorsDialog extends DialogFragment {

	private HashMap<String, ArrayList<SyncError>> errors = new HashMap<String, ArrayList<SyncError>>();
	private String title;

	public static ErrorsDialog newInstance(HashMap<String, ArrayList<SyncError>> errors, String title) {
		ErrorsDialog dialog = new ErrorsDialog();
		dialog.errors = errors;
		dialog.title = title;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		StringBuilder text = new StringBuilder();
		for (ArrayList<SyncError> profileErrors : errors.values()) {
			if (text.length() > 0) {
				text.append("\n");
			}
			for (SyncError error : profileErrors) {
				text.append(error.getMessage()).append("\n");
			}
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(text.toString().trim())
				.setPositiveButton(LocalizationManager.getInstance().getString("R.string.button_ok"), null)
				.create();
	}
}
