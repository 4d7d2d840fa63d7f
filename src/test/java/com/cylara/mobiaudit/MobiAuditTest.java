/*
 * Drives the main activity and the office chooser under Robolectric through first launch, language
 * switching, drawer navigation, the inactivity lock screen and the sync conflict dialog. The
 * @Before method resets the inbox singleton and deletes every stored profile, so each test starts
 * with no profiles. Each test builds activities, clicks through shadows, calls Ui.idle before most
 * screen checks and asserts which fragment or activity comes next. The tests that change the
 * shortened timeout or the hosts system property put them back in a finally block.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.certifications.CertificationsProfilesFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.InboxFragment;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesFragment;
import com.cylara.mobiaudit.opportunities.OpportunitiesMapFragment;
import com.cylara.mobiaudit.settings.ProfileEditFragment;
import com.cylara.mobiaudit.settings.ProfileListFragment;
import com.cylara.mobiaudit.settings.SurveySettingsFragment;
import com.cylara.mobiaudit.sync.ProgressUpdate;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;

import java.util.ArrayList;

import auditserver.AuditServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobiAuditTest {

    @Before
    public void noProfiles() {
        // Resets the inbox singleton so its state from an earlier test in the same process does
        // not carry into this one.
        InboxManager.resetInstance();
        ProfileManager pm = ProfileManager.getInstance();
        pm.load();
        // Iterates over a copy so that removing profiles does not change the list being walked.
        for (Profile old : new ArrayList<Profile>(pm.getProfiles())) {
            pm.removeProfile(old.getId());
        }
    }

    /**
     * Keys are passed as strings such as "R.string.title_add_profile" and resolved through the
     * localization singleton, so the assertions follow the current language.
     */
    private static String text(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    /**
     * Every screen check reads whichever fragment currently sits in content_frame.
     */
    private static Fragment screen(MobiAudit main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void freshInstallChoosesTheOfficeThenShowsTheEmptyInbox() {
        // With no office chosen yet, the first launch finishes itself and starts OfficeChooser
        // instead.
        MobiAudit first = Robolectric.buildActivity(MobiAudit.class).setup().get();
        assertTrue(first.isFinishing());
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(OfficeChooser.class.getName(), next.getComponent().getClassName());

        OfficeChooser chooser = Robolectric.buildActivity(OfficeChooser.class, next).setup().get();
        ListView offices = (ListView) chooser.findViewById(android.R.id.list);
        // Position 7 in the office list is asserted to be the United Kingdom office.
        shadowOf(offices).performItemClick(7);
        assertEquals("United Kingdom", LocaleSettings.getInstance().getOffice().getName());
        Intent back = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MobiAudit.class.getName(), back.getComponent().getClassName());

        // The main activity is relaunched with the intent that the chooser started.
        MobiAudit main = Robolectric.buildActivity(MobiAudit.class, back).setup().get();
        Ui.idle();
        assertTrue(screen(main) instanceof InboxFragment);
        // With no profiles, the empty inbox shows its no-profile message and only the add-profile
        // button; the edit and demo-tour buttons are gone.
        assertEquals(text("R.string.message_inbox_no_profile"),
                ((TextView) main.findViewById(R.id.inbox_empty_message)).getText().toString());
        Button add = (Button) main.findViewById(R.id.button_add_profile);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_edit_profiles).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_demo_tour).getVisibility());
        add.performClick();
        Ui.idle();
        assertTrue(screen(main) instanceof ProfileEditFragment);
    }

    @Test
    public void theChosenOfficesLanguageShowsAtOnceAndTheDrawerFollowsTheLanguageOfASync() throws Exception {
        // The local audit server is stopped in the finally block, whatever the assertions do.
        AuditServer server = AuditServers.start();
        try {
            MobiAudit first = Robolectric.buildActivity(MobiAudit.class).setup().get();
            OfficeChooser chooser = Robolectric.buildActivity(OfficeChooser.class, shadowOf(first).getNextStartedActivity()).setup().get();
            // Office 5 switches the UI to Portuguese at once: the drawer and the empty-inbox
            // message are checked before any sync has run.
            shadowOf((ListView) chooser.findViewById(android.R.id.list)).performItemClick(5);
            MobiAudit main = Robolectric.buildActivity(MobiAudit.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
            Ui.idle();
            ListView nav = (ListView) main.findViewById(R.id.navigation_list);
            assertEquals("Caixa de entrada", nav.getAdapter().getItem(0));
            assertEquals("Adicione um perfil para receber questionários.",
                    ((TextView) main.findViewById(R.id.inbox_empty_message)).getText().toString());

            // alice's inbox tells the language "en"
            Profile alice = new Profile("alice", "secret", server.url());
            alice.setId("alice");
            ProfileManager.getInstance().addProfile(alice);
            // After the sync and an idle, the first drawer entry is read again and must now be the
            // English label.
            AuditServers.sync();
            Ui.idle();
            assertEquals("Inbox", ((ListView) main.findViewById(R.id.navigation_list)).getAdapter().getItem(0));
        } finally {
            server.stop();
            // Clears the hosts property so it does not reach later tests in the same JVM.
            System.clearProperty("mobiaudit.hosts");
        }
    }

    @Test
    public void navigationReachesEachScreenAndBackReturnsToTheInbox() throws Exception {
        MobiAudit main = Ui.startMain();
        ListView nav = (ListView) main.findViewById(R.id.navigation_list);

        // The click handlers are called directly with a null view, so this path does not read its
        // argument.
        main.buttonClickFilters(null);
        Ui.idle();
        assertTrue(screen(main) instanceof FilterFragment);
        main.filtersFragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        Ui.idle();
        assertTrue(screen(main) instanceof InboxFragment);

        // Drawer positions used below: 1 map, 2 profile list, 3 survey settings, 4 certifications,
        // 0 inbox.
        shadowOf(nav).performItemClick(1);
        Ui.idle();
        assertTrue(screen(main) instanceof OpportunitiesMapFragment);
        main.buttonOpportunitiesList(null);
        Ui.idle();
        assertTrue(screen(main) instanceof OpportunitiesFragment);
        main.onBackPressed();
        Ui.idle();
        assertTrue(screen(main) instanceof OpportunitiesMapFragment);
        main.onBackPressed();
        // There is no Ui.idle before this check, so the inbox must already be in place when
        // onBackPressed returns.
        assertTrue(screen(main) instanceof InboxFragment);

        shadowOf(nav).performItemClick(2);
        Ui.idle();
        assertTrue(screen(main) instanceof ProfileListFragment);
        main.findViewById(R.id.add_profile_button).performClick();
        Ui.idle();
        assertTrue(screen(main) instanceof ProfileEditFragment);
        assertEquals(text("R.string.title_add_profile"), main.getSupportActionBar().getTitle().toString());
        main.onBackPressed();
        assertTrue(screen(main) instanceof ProfileListFragment);

        shadowOf(nav).performItemClick(3);
        Ui.idle();
        assertTrue(screen(main) instanceof SurveySettingsFragment);
        // One click each turns pref_swipes off (read with a default of true) and stores "on" under
        // pref_oo_geofencing.
        main.findViewById(R.id.prefSwipes).performClick();
        main.findViewById(R.id.prefGeofencing).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(prefs.getBoolean("pref_swipes", true));
        assertEquals("on", prefs.getString("pref_oo_geofencing", null));
        shadowOf(nav).performItemClick(4);
        Ui.idle();
        assertTrue(screen(main) instanceof CertificationsProfilesFragment);
        assertEquals(text("R.string.title_certifications"), main.getSupportActionBar().getTitle().toString());

        shadowOf(nav).performItemClick(0);
        Ui.idle();
        assertTrue(screen(main) instanceof InboxFragment);
        // Back on the inbox leaves nothing to return to, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void returningAfterTheTimeoutShowsTheLockScreen() throws Exception {
        ActivityController<MobiAudit> controller = Robolectric.buildActivity(MobiAudit.class);
        // The office is set before setup, so this launch goes straight to the main screen and
        // skips the chooser.
        LocaleSettings.getInstance().setOffice(LocaleSettings.getInstance().getOffices().get(7));
        controller.setup();
        MobiAudit main = controller.get();
        ShadowActivity shadow = shadowOf(main);

        // a quick switch back is no return from the background
        controller.userLeaving().pause().resume();
        // A pause followed by an immediate resume starts no lock activity.
        assertNull(shadow.getNextStartedActivityForResult());

        int timeout = MobiAuditApplication.longTimeoutMs;
        // The timeout is static and is cut to 20 ms, so the 50 ms sleep below exceeds it; the
        // finally block restores it so that other tests keep the normal value.
        MobiAuditApplication.longTimeoutMs = 20;
        try {
            controller.userLeaving().pause().stop();
            Thread.sleep(50);
            controller.restart().resume();
        } finally {
            MobiAuditApplication.longTimeoutMs = timeout;
        }
        ShadowActivity.IntentForResult lock = shadow.getNextStartedActivityForResult();
        assertEquals(LockScreen.class.getName(), lock.intent.getComponent().getClassName());
        // The lock screen is started for a result with request code 44442.
        assertEquals(44442, lock.requestCode);
        // The default passed here is true, so a missing extra would also fail the check.
        assertFalse(lock.intent.getBooleanExtra("EXTRA_KEY_IN_SURVEY", true));

        // "stop tracking" on the lock screen ends the app
        shadow.receiveResult(lock.intent, 15, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void conflictChoiceWakesTheWaitingSync() throws Exception {
        MobiAudit main = Ui.startMain();
        // A one-element array lets the anonymous thread hand its result back to the test.
        final Integer[] choice = new Integer[1];
        // Clears any choice left over from an earlier test; otherwise the wait loop would exit at
        // once.
        MobiAuditApplication.setConflictChoice(null);
        Thread sync = new Thread(new Runnable() {
            @Override
            public void run() {
                // The application context is the monitor, so the dialog's button must set the
                // choice and notify on this same object to wake the thread. The while loop also
                // covers spurious wakeups.
                Object lock = MobiAuditApplication.getAppContext();
                synchronized (lock) {
                    try {
                        while (MobiAuditApplication.getConflictChoice() == null) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread without recording anything, which leaves
                        // choice[0] null and fails the assertion.
                        return;
                    }
                }
                choice[0] = MobiAuditApplication.getConflictChoice();
            }
        });
        sync.start();
        Survey local = new Survey();
        // A progress update that carries both a local and a server survey brings up the conflict
        // dialog.
        main.onSyncProgress(new ProgressUpdate().setLocalSurvey(local).setServerSurvey(new Survey()));
        Ui.latestDialog().findViewById(R.id.buttonLocal).performClick();
        // The join waits at most 5 s; if no notify arrives, the thread stays blocked, choice[0]
        // stays null and the assertion fails.
        sync.join(5000);
        assertEquals(Integer.valueOf(R.id.buttonLocal), choice[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
