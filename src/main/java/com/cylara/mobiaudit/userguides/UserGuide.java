/*
 * Builds a help dialog: create stores the URL and title in the fragment arguments, and
 * onCreateDialog reads them back to load the page in a WebView inside an AlertDialog.
 */
package com.cylara.mobiaudit.userguides;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.cylara.mobiaudit.model.i18n.LocalizationManager;

/**
 * A dialog with a title that shows one help page.
 */
public class UserGuide extends DialogFragment {

    public static UserGuide create(String url, String title) {
        UserGuide guide = new UserGuide();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        // Arguments are kept when the fragment is recreated, so the dialog can be rebuilt after a
        // configuration change.
        guide.setArguments(args);
        return guide;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadUrl(getArguments().getString("url"));
        // A null click listener on OK lets the button simply close the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(webView)
                .setPositiveButton(LocalizationManager.getInstance().getString("R.string.button_ok"), null)
                .create();
    }
}
