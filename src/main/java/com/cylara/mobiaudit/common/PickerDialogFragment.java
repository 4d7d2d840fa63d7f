package com.cylara.mobiaudit.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

import com.cylara.mobiaudit.model.i18n.LocalizationManager;

/**
 * What the date and time pickers share: a cancel listener, and a third button that clears the
 * answer.
 */
abstract class PickerDialogFragment extends DialogFragment {

    DialogInterface.OnCancelListener cancelListener;
    DialogInterface.OnClickListener clearListener;

    AlertDialog withClearButton(AlertDialog dialog) {
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                LocalizationManager.getInstance().getString("R.string.button_clear"), clearListener);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
