package com.cylara.mobiaudit.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.StateNotifier;
import com.cylara.mobiaudit.sync.SyncManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Runs the main looper, waits for background work, and answers the app's dialogs. */
public final class Ui {
    private Ui() {}

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    public static AlertDialog latestDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on top. */
    public static void press(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }

    /**
     * The inbox state of an app start: no filters (they live in memory only) and no listening inbox screen
     * (the notifier and the sync manager are singletons, and the screens of earlier tests are never destroyed).
     */
    static void resetInboxState() {
        try {
            Field listeners = StateNotifier.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(StateNotifier.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SyncManager.getInstance().setMainActivity(null);
        StateNotifier.getInstance().clearFilters();
    }

    /** Leaves only the given profile stored (the manager is a singleton that outlives each test). */
    public static Profile onlyProfile(String user, String password, String url) {
        return onlyProfile(new Profile(user, password, url));
    }

    static Profile onlyProfile(Profile profile) {
        resetInboxState();
        ProfileManager manager = ProfileManager.getInstance();
        manager.load();
        for (Profile old : new ArrayList<Profile>(manager.getProfiles())) {
            manager.removeProfile(old.getId());
        }
        profile.setId(UUID.randomUUID().toString());
        manager.addProfile(profile);
        return profile;
    }

    /** Starts the main screen with an office chosen, once the stored inboxes are loaded. */
    public static MobiAudit startMain() throws Exception {
        LocaleSettings.getInstance().setOffice(LocaleSettings.getInstance().getOffices().get(0));
        InboxManager.resetInstance();
        resetInboxState();
        MobiAudit main = Robolectric.buildActivity(MobiAudit.class).setup().get();
        // the first load of the inboxes starts a sync of the active profiles: let it end within the test
        waitFor(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
        return main;
    }
}
