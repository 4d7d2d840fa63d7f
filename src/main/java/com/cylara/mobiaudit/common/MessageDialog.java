/*
 * Builds an alert with a title, a message and one button. The setters write into the arguments
 * bundle that newInstance creates, and onCreateDialog reads them back, so the setters need an
 * instance made by newInstance.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A message with one button that closes it; an exception, when given, is shown below the message.
 */
public class MessageDialog extends DialogFragment {

    public static MessageDialog newInstance() {
        MessageDialog dialog = new MessageDialog();
        // Every setter writes into this bundle, and onCreateDialog reads from it.
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public void setTitle(String title) {
        getArguments().putString("title", title);
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setException(Exception exception) {
        // Stores the exception's toString(), which is its class name plus its message, as plain
        // text in the bundle; null removes an earlier value.
        getArguments().putString("exception", exception == null ? null : exception.toString());
    }

    public void setButtonText(String text) {
        getArguments().putString("button", text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message");
        if (args.getString("exception") != null) {
            // For example, "Upload failed" with an IOException gives "Upload failed", then a blank
            // line, then "java.io.IOException: ...".
            message = message + "\n\n" + args.getString("exception");
        }
        // A null click listener makes the button simply dismiss the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(message)
                .setPositiveButton(args.getString("button"), null)
                .create();
    }
}
