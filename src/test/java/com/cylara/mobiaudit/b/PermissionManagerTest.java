/*
 * Exercises the microphone permission flow of AudioHandler. With the permission granted, nothing
 * is asked. A first refusal shows a rationale if the system wants one, and its button asks again.
 * A second refusal offers the app settings, and returning still refused, or declining that offer,
 * ends in the closing message and finishes the recorder. The refuse helper answers the pending
 * request with a denial and cycles pause and resume; dialog texts are compared with localized
 * strings.
 */
package com.cylara.mobiaudit.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.testsupport.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The audio recorder asks for the microphone through PermissionManager. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /**
     * The same one-permission array is returned in every simulated result, matching what the
     * recorder asked for.
     */
    private static final String[] AUDIO = { Manifest.permission.RECORD_AUDIO };

    private static String text(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    /** The user refuses the system request; the result comes back and the recorder resumes. */
    private static ShadowActivity.PermissionsRequest refuse(ActivityController<AudioHandler> recorder) {
        // The pending request must use code 123, the code the helper then answers with.
        ShadowActivity.PermissionsRequest request = shadowOf(recorder.get()).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        recorder.get().onRequestPermissionsResult(123, AUDIO, new int[] { PackageManager.PERMISSION_DENIED });
        // The follow-up dialog or new request is checked only after this resume.
        recorder.pause().resume();
        return request;
    }

    @Test
    public void grantedGoesOnWithoutAsking() {
        // Granting before the activity is built means it makes no request and shows no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioHandler recorder = Robolectric.buildActivity(AudioHandler.class).setup().get();
        assertNull(shadowOf(recorder).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(recorder.isFinishing());
    }

    @Test
    public void refusedShowsTheRationaleThenOffersTheSettingsAndTheDeniedCallbackCloses() {
        ActivityController<AudioHandler> recorder = Robolectric.buildActivity(AudioHandler.class).setup();
        // once refused, the system wants a rationale: its button asks again
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ShadowActivity.PermissionsRequest first = refuse(recorder);
        assertEquals(text("ma_permissions_rationale"), Ui.message(Ui.latestDialog()));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // A new request object proves that the rationale's button asked the system again.
        assertNotSame(first, shadowOf(recorder.get()).getLastRequestedPermission());
        // second refusal: the app settings are offered
        refuse(recorder);
        assertEquals(text("ma_permissions_grant_from_settings"), Ui.message(Ui.latestDialog()));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(recorder.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:com.NEWmobiAudit", settings.getData().toString());
        // back from the settings still refused: the denied callback shows the closing message
        shadowOf(recorder.get()).receiveResult(settings, 0, null);
        recorder.pause().resume();
        assertEquals(text("ma_permissions_audio_recorder_closing"), Ui.message(Ui.latestDialog()));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(recorder.get().isFinishing());
    }

    @Test
    public void anInterruptedRequestGrantsNothingAndAsksAgain() {
        ActivityController<AudioHandler> recorder = Robolectric.buildActivity(AudioHandler.class).setup();
        ShadowActivity.PermissionsRequest first = shadowOf(recorder.get()).getLastRequestedPermission();
        // An empty results array, as from an interrupted request, counts as not granted, and the
        // resumed recorder asks again.
        recorder.get().onRequestPermissionsResult(123, AUDIO, new int[0]);
        recorder.pause().resume();
        assertNotSame(first, shadowOf(recorder.get()).getLastRequestedPermission());
    }

    @Test
    public void cancellingTheSettingsOfferRunsTheDeniedCallback() {
        ActivityController<AudioHandler> recorder = Robolectric.buildActivity(AudioHandler.class).setup();
        // without a rationale the first refusal asks again at once
        refuse(recorder);
        refuse(recorder);
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(text("ma_permissions_audio_recorder_closing"), Ui.message(Ui.latestDialog()));
    }
}
