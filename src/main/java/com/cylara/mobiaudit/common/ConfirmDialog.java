package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A question with a positive and an optional negative button. The listener, the cancel listener
 * and the tag of the last shown dialog are static, so they outlive the activity that set them; the
 * listener runs for the positive button only.
 */
public class ConfirmDialog extends DialogFragment {

    private static String currentTag;
    private static DialogInterface.OnClickListener listener;
    private static DialogInterface.OnClickListener cancelListener;

    public static ConfirmDialog newInstance() {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(new Bundle());
        // a cancel listener belongs to the dialog it was set for
        cancelListener = null;
        return dialog;
    }

    public static void setCurrentTag(String tag) {
        currentTag = tag;
    }

    public static String getCurrentTag() {
        return currentTag;
    }

    public static void setListener(DialogInterface.OnClickListener onClickListener) {
        listener = onClickListener;
    }

    public static void setCancelListener(DialogInterface.OnClickListener onClickListener) {
        cancelListener = onClickListener;
    }

    public void setTitle(String title) {
        getArguments().putString("title", title);
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setPositiveButtonText(String text) {
        getArguments().putString("positive", text);
    }

    /** Null shows no negative button. */
    public void setNegativeButtonText(String text) {
        getArguments().putString("negative", text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                });
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelListener != null) {
                        cancelListener.onClick(dialog, which);
                    }
                }
            });
        }
        return builder.create();
    }
}
