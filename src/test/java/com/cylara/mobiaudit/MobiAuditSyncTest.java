/*
 * Robolectric tests of main-screen flows that talk to the server: saving a profile in the editor,
 * which syncs its inbox, and starting surveys from the inbox and handling what the survey activity
 * returns. startServer seeds one user with one proto and two survey instances, points
 * mobiaudit.hosts at the server and removes every stored profile. stopServer waits for any running
 * sync before stopping the server. waitForSync, shared by both, ends only when the inbox is not
 * loading and no sync is running.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.inbox.parts.InboxFragment;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.settings.ProfileListFragment;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.sync.SyncError;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.Ui;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import auditserver.AuditServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The jobs of the main screen that reach the audit server (the stand-in, started here). */
@RunWith(RobolectricTestRunner.class)
public class MobiAuditSyncTest {

    private AuditServer server;

    @Before
    public void startServer() throws Exception {
        server = AuditServer.start(0, null);
        server.seed("{\"users\": [{\"username\": \"ann\", \"password\": \"pw\"}],"
                + " \"protos\": [{\"protoSurveyID\": \"P1\", \"content\": \"<survey/>\"}],"
                + " \"instances\": [{\"id\": \"S1\", \"name\": \"Store check\", \"location\": \"Main St\", \"protoid\": \"P1\", \"user\": \"ann\"},"
                + " {\"id\": \"S2\", \"name\": \"Shelf check\", \"location\": \"High St\", \"protoid\": \"P1\", \"user\": \"ann\"}]}");
        System.setProperty("mobiaudit.hosts", server.url());
        ProfileManager pm = ProfileManager.getInstance();
        pm.load();
        // Iterates over a copy, so removing profiles cannot change the collection being looped
        // over.
        for (Profile old : new ArrayList<Profile>(pm.getProfiles())) {
            pm.removeProfile(old.getId());
        }
    }

    @After
    public void stopServer() throws Exception {
        // Waiting first keeps a sync begun in the test from running against a stopped server.
        waitForSync();
        System.clearProperty("mobiaudit.hosts");
        server.stop();
    }

    private static void waitForSync() throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing;
            }
        });
    }

    private static void save(MobiAudit main, String user, String password) throws Exception {
        ((EditText) main.findViewById(R.id.profileUsername)).setText(user);
        ((EditText) main.findViewById(R.id.profilePassword)).setText(password);
        main.findViewById(R.id.buttonSave).performClick();
        // Each save starts a sync, so the helper returns only after the sync and inbox loading are
        // done.
        waitForSync();
    }

    @Test
    public void anAddedProfileSyncsItsInboxAndAWrongPasswordReportsTheAuthError() throws Exception {
        MobiAudit main = Ui.startMain();
        main.findViewById(R.id.button_add_profile).performClick();
        Ui.idle();
        assertEquals("https://portal.example", ((EditText) main.findViewById(R.id.profileURL)).getText().toString());
        save(main, "ann", "pw");

        Profile profile = ProfileManager.getInstance().getProfile(0);
        assertEquals("ann", profile.getUsername());
        // Both seeded instances belong to the user, so the inbox and the list on screen each hold
        // two surveys.
        assertEquals(2, InboxManager.getInstance().getInbox(profile.getId()).getSurveys().size());
        assertEquals(2, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.messageSyncErrors).getVisibility());
        // the push registration id of the install went to the server with the profile
        assertFalse(MobiAudit.getRegistrationId(main).isEmpty());
        assertEquals(MobiAudit.getRegistrationId(main), profile.getGCMRegistrationId());

        // Saving the same profile again with a wrong password runs a sync that fails
        // authentication. That profile's latest error carries ERROR_AUTHENTIVATION_FAILURE, and
        // the error banner becomes visible.
        main.showSettingsPage(profile.getId());
        Ui.idle();
        save(main, "ann", "wrong");
        ArrayList<SyncError> errors = SyncManager.getInstance().getErrors().get(profile.getId());
        assertEquals("ERROR_AUTHENTIVATION_FAILURE", errors.get(errors.size() - 1).getException().getMessage());
        assertEquals(View.VISIBLE, main.findViewById(R.id.messageSyncErrors).getVisibility());
        main.findViewById(R.id.messageSyncErrorsButton).performClick();
        assertTrue(Ui.message(Ui.latestDialog()).contains(
                LocalizationManager.getInstance().getString("R.string.sync_wrong_password")));
    }

    @Test
    public void aSurveyStartedFromTheInboxOpensAndItsResultsComeBack() throws Exception {
        final Profile profile = Ui.onlyProfile("ann", "pw", "https://portal.example");
        MobiAudit main = Ui.startMain();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the adapter order, so the row holding S1 is found by its id.
        int first = "S1".equals(((com.cylara.mobiaudit.dao.Survey) list.getAdapter().getItem(0)).getId()) ? 0 : 1;
        list.getAdapter().getView(first, null, list).findViewById(R.id.surveyOpen).performClick();
        Ui.idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG");
        dialog.getDialog().findViewById(R.id.buttonStart).performClick();
        Ui.idle();

        ShadowActivity shadow = shadowOf(main);
        // Robolectric records the intent instead of running the survey activity, so results are
        // fed back with receiveResult.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(SurveyActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("S1", started.intent.getStringExtra("EXTRAKEY_SURVEY_ID"));
        assertEquals(profile.getId(), started.intent.getStringExtra("EXTRAKEY_PROFILE_ID"));
        assertEquals("P1", started.intent.getStringExtra("EXTRAKEY_PROTO_ID"));
        assertFalse(started.intent.getBooleanExtra("EXTRAKEY_PRACTICE", true));

        // the survey asks to open another one
        Intent other = new Intent().putExtra("open_survey_id", "S2").putExtra("open_survey_profile_id", profile.getId())
                .putExtra("open_survey_param", "from S1");
        // A result under request code 4466 carrying open_survey_id makes the main activity start
        // S2 next, passing open_survey_param on as EXTRAKEY_PRARAM.
        shadow.receiveResult(started.intent, 4466, other);
        ShadowActivity.IntentForResult second = shadow.getNextStartedActivityForResult();
        assertEquals("S2", second.intent.getStringExtra("EXTRAKEY_SURVEY_ID"));
        assertEquals("from S1", second.intent.getStringExtra("EXTRAKEY_PRARAM"));

        // the survey was declined
        Intent declined = new Intent().putExtra("EXTRAKEY_SURVEY_ID", "S2").putExtra("EXTRAKEY_PROFILE_ID", profile.getId());
        // A result under request code 3452 naming S2 must mark it declined. The test polls the
        // server's own data for that flag.
        shadow.receiveResult(second.intent, 3452, declined);
        Ui.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.data.instances.get("S2").declined;
            }
        });
        waitForSync();

        // the user was changed on the survey's lock screen
        main.showProfileList();
        Ui.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileListFragment);
        main.startSurvey(InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("S1"), false, null);
        // Result code 14 with no data, received while the profile list is shown, must bring the
        // main activity back to the inbox.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 14, null);
        Ui.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof InboxFragment);
    }
}
