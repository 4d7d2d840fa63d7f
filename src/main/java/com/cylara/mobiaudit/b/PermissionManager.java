/*
 * Asks the user for a fixed set of runtime permissions on behalf of one activity. It leads them
 * through rationale, repeated request, app-settings and final-error dialogs. check() starts the
 * flow. The owning activity must forward onRequestPermissionsResult, onActivityResult and onResume
 * (as resume()), because a refusal only sets a pending flag that resume() turns into a dialog. The
 * first refusal leads to a rationale or a second request, and later refusals lead to a dialog that
 * opens the app's system settings page. On return from settings, resume() checks again and either
 * reports the grant or calls the denied callback. Every dialog is a ConfirmDialog sharing one
 * static tag and listener, and onClick chooses its action from the tag set last.
 */
package com.cylara.mobiaudit.b;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;

public class PermissionManager implements DialogInterface.OnClickListener
{
    private final String[] permissions;
    private final AppCompatActivity activity;
    /**
     * Counts system requests since the last settings visit. A count under 2 retries the request,
     * and a count of 2 or more leads to the settings dialog.
     */
    private int requestCount = 0;
    /**
     * Only ever set to true; nothing in this class clears it.
     */
    private boolean granted;
    private PermissionGrantedListener grantedListener;
    private PermissionCallback finalDialogCallback;
    private PermissionCallback deniedCallback;

    /**
     * Set by onRequestPermissionsResult and cleared by resume(), so the dialogs open only while
     * the activity is resumed.
     */
    private boolean showDeniedPending;
    private boolean showRationalePending;
    private int requestCode;

    private int settingsRequestCode;
    private boolean settingsReturned;

    public PermissionManager(AppCompatActivity activity, String[] permissions) {
        // These are defaults that the setters can change; results carrying other codes are
        // ignored.
        requestCode = 123;
        settingsRequestCode = 12;

        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * True if any one permission needs an explanation, which Android reports after an earlier
     * refusal that did not choose "don't ask again".
     */
    private boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private String localize(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    private void checkPermissions() {
        if (shouldShowRationale(permissions)) {
            showRationaleDialog();
        }
        else {
            requestPermissions();
        }
    }

    private void showRationaleDialog() {
        ConfirmDialog.setCurrentTag("DIALOG_MAIN_PERMISSIONS_RATIONALE");
        ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setTitle(activity.getString(R.string.app_name));
        dialog.setMessage(localize("ma_permissions_rationale"));
        dialog.setPositiveButtonText(localize("ma_maj_button_retry"));
        dialog.setNegativeButtonText(null);
        // Tag and listener are static on ConfirmDialog, so they replace whatever was set before;
        // onClick reads the tag back.
        ConfirmDialog.setListener(this);
        dialog.show(activity.getSupportFragmentManager(), "showMainPermissionsRationale");
    }

    private void showDeniedDialog() {
        ConfirmDialog.setCurrentTag("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED");
        ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setTitle(activity.getString(R.string.app_name));
        dialog.setMessage(localize("ma_permissions_grant_from_settings"));
        dialog.setPositiveButtonText(localize("ma_menu_settings"));
        dialog.setNegativeButtonText(localize("ma_button_cancel"));
        ConfirmDialog.setListener(this);
        // Cancelling this dialog runs the denied callback instead of opening settings.
        ConfirmDialog.setCancelListener(cancelListener);
        dialog.show(activity.getSupportFragmentManager(), "showMainPermissionsNotGrantedError");
    }

    private void requestPermissions() {
        // Counted before asking, so the first result sees 1 and the second sees 2.
        requestCount++;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private void onPermissionGranted() {
        granted = true;
        if (grantedListener != null) {
            grantedListener.onGranted();
        }
    }

    private void openAppSettings() {
        // Reset so that a refusal after returning from settings counts as a first refusal again.
        requestCount = 0;

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The request code marks this return, so onActivityResult can set settingsReturned for
        // resume().
        activity.startActivityForResult(intent, settingsRequestCode);
    }

    ////// public //////////

    public void check() {
        if (!arePermissionsGranted()) {
            checkPermissions();
        }
        else {
            onPermissionGranted();
        }
    }

    public void setRequestCode(int code) {
        requestCode = code;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == settingsRequestCode) {
            settingsReturned = true;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            // An empty result array, which occurs when the request is interrupted, grants nothing.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                onPermissionGranted();
            }
            else if (requestCount < 2) {
                showRationalePending = true;
            }
            else {
                showDeniedPending = true;
            }
        }
    }

    public void setGrantedListener(PermissionGrantedListener grantedListener) {
        this.grantedListener = grantedListener;
    }

    public void setFinalDialogCallback(PermissionCallback finalDialogCallback) {
        this.finalDialogCallback = finalDialogCallback;
    }

    public void showErrorDialog(String message) {
        // A single-button dialog; pressing the button runs finalDialogCallback through onClick.
        showFinalErrorDialog(message, localize("ma_button_close"));
    }

    public void showFinalErrorDialog(String message, String positiveButtonText) {
        ConfirmDialog.setCurrentTag("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED_FINAL");
        ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setTitle(activity.getString(R.string.app_name));
        dialog.setMessage(message);
        dialog.setPositiveButtonText(positiveButtonText);
        dialog.setNegativeButtonText(null);
        ConfirmDialog.setListener(this);
        dialog.show(activity.getSupportFragmentManager(), "showMainPermissionsNotGrantedErrorFinal");
    }

    public void setSettingsRequestCode(int code) {
        settingsRequestCode = code;
    }

    public void setDeniedCallback(PermissionCallback deniedCallback) {
        this.deniedCallback = deniedCallback;
    }

    public boolean arePermissionsGranted() {
        // True only when every permission is granted; an empty array counts as granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void resume() {
        // Handled first, so a return from settings is judged before any pending dialog is shown.
        if (settingsReturned) {
            settingsReturned = false;

            if (!arePermissionsGranted()) {
                if (deniedCallback != null) {
                    deniedCallback.onCallback();
                }
            }
            else {
                onPermissionGranted();
            }
        }

        if (showDeniedPending) {
            showDeniedPending = false;
            showDeniedDialog();
        }

        if (showRationalePending) {
            showRationalePending = false;
            checkPermissions();
        }
    }

    public boolean isGranted() {
        return granted;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Which button was pressed is not checked; the tags differ, so at most one branch runs per
        // click.
        if ("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED".equals(ConfirmDialog.getCurrentTag())) {
            openAppSettings();
        }
        if ("DIALOG_MAIN_PERMISSIONS_RATIONALE".equals(ConfirmDialog.getCurrentTag())) {
            requestPermissions();
        }
        if ("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED_FINAL".equals(ConfirmDialog.getCurrentTag())) {
            if (finalDialogCallback != null) {
                finalDialogCallback.onCallback();
            }
        }
    }

    /**
     * Installed only by showDeniedDialog, through ConfirmDialog.setCancelListener.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (deniedCallback != null) {
                deniedCallback.onCallback();
            }
        }
    };
}
