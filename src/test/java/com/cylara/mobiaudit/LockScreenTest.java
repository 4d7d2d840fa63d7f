/*
 * Robolectric tests of the lock screen activity, which start takes through its full setup with an
 * extra telling whether it was opened from inside a survey. Each test begins with one stored
 * profile. Tests that need server answers call startServer before start, because it replaces that
 * profile and sets the mobiaudit.hosts property to the server. Results are read from the
 * activity's result code, whether it is finishing, and the profiles ProfileManager holds
 * afterwards.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;

import auditserver.AuditServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private Profile profile;
    private AuditServer server;

    @Before
    public void storeProfile() {
        profile = Ui.onlyProfile("ana", "secret", "http://127.0.0.1:9");
    }

    @After
    public void stopServer() {
        // The property is cleared even when no server was started, because
        // changeUserKeepsTheProfileWhenTheManifestCannotBeFetched sets it without one.
        System.clearProperty("mobiaudit.hosts");
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in server knows ana with a new password; the profile points at it. */
    private void startServer() throws Exception {
        server = AuditServer.start(0, null);
        // The seed also supplies the rules manifest entry that the change-user flow needs to
        // reach.
        server.seed("{\"users\": [{\"username\": \"ana\", \"password\": \"renewed\", \"language\": \"en\"}],"
                + " \"rulesManifest\": \"{\\\"manifest\\\": \\\"SkipsAndTriggers2Execute_manifest.js\\\"}\"}");
        profile = Ui.onlyProfile("ana", "secret", server.url());
        System.setProperty("mobiaudit.hosts", server.url());
    }

    /**
     * setup() runs the activity through create, start and resume, so the screen has already
     * reacted to its profile and extra when returned.
     */
    private static LockScreen start(boolean inSurvey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockScreen.class)
                .putExtra("EXTRA_KEY_IN_SURVEY", inSurvey);
        return Robolectric.buildActivity(LockScreen.class, intent).setup().get();
    }

    /**
     * Types the password, presses unlock and idles, so the screen's reaction, such as emptying the
     * field, can be asserted.
     */
    private static void unlock(LockScreen screen, String password) {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.buttonUnlock).performClick();
        Ui.idle();
    }

    @Test
    public void theRightPasswordUnlocksAndAWrongOneIsRefused() {
        LockScreen screen = start(false);
        assertEquals("ana", ((EditText) screen.findViewById(R.id.username)).getText().toString());
        // A wrong password keeps the screen open and empties the field. The stored password then
        // finishes the screen with result code 12.
        unlock(screen, "guess");
        assertFalse(screen.isFinishing());
        assertEquals("", ((EditText) screen.findViewById(R.id.password)).getText().toString());
        unlock(screen, "secret");
        assertEquals(12, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tenWrongPasswordsLockTheProfile() {
        LockScreen screen = start(false);
        // Nine failures leave the profile unlocked, and the tenth locks it with reason
        // FAILED_ATTEMPTS and shows the error container.
        for (int i = 0; i < 9; i++) {
            unlock(screen, "guess");
        }
        assertFalse(profile.isLocked());
        unlock(screen, "guess");
        assertTrue(profile.isLocked());
        assertEquals(Profile.LockReason.FAILED_ATTEMPTS, profile.getLockReason());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_message_container).getVisibility());
    }

    @Test
    public void insideASurveyTheUserCannotBeChanged() {
        LockScreen screen = start(true);
        assertFalse(screen.findViewById(R.id.buttonChangeUser).isEnabled());
        TextView warning = (TextView) screen.findViewById(R.id.inSurveyWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    @Test
    public void withNoProfileTheScreenOpensAtOnce() {
        // With no profile stored, the screen sets result code 12 during setup without any input.
        ProfileManager.getInstance().removeProfile(profile.getId());
        LockScreen screen = start(false);
        assertEquals(12, shadowOf(screen).getResultCode());
    }

    @Test
    public void aLockedProfileIsUnlockedByTheServerWithTheNewPasswordAndKeepsItsKind() throws Exception {
        startServer();
        // This seed adds a second user and a proto survey for the sync below. A second profile is
        // stored so the sync can be checked for not disturbing it.
        server.seed("{\"users\": [{\"username\": \"bob\", \"password\": \"pw\"}],"
                + " \"protos\": [{\"protoSurveyID\": \"P1\", \"content\": \"proto\"}]}");
        Profile other = new Profile("bob", "pw", server.url());
        other.setId("other");
        ProfileManager.getInstance().addProfile(other);
        // A locked profile is checked against the server, not the stored password. The old
        // password is refused with an error message, and the profile stays locked.
        profile.setLocked(true);
        LockScreen screen = start(false);
        unlock(screen, "secret");
        Ui.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("message_error") != null);
        assertTrue(ProfileManager.getInstance().getProfileById(profile.getId()).isLocked());

        // The server's new password unlocks the profile, replaces the stored password and leaves
        // the profile non-MAJ.
        unlock(screen, "renewed");
        Ui.waitFor(screen::isFinishing);
        assertEquals(12, shadowOf(screen).getResultCode());
        Profile stored = ProfileManager.getInstance().getProfileById(profile.getId());
        assertEquals("renewed", stored.getPassword());
        assertFalse(stored.isLocked());
        assertFalse(stored.isMAJ());

        // a normal profile's inbox still syncs, and the other profile keeps its inbox
        server.seed("{\"instances\": [{\"id\": \"N1\", \"user\": \"ana\", \"protoid\": \"P1\", \"GenerationVersion\": \"3\"},"
                + " {\"id\": \"B1\", \"user\": \"bob\", \"protoid\": \"P1\", \"GenerationVersion\": \"3\"}]}");
        // After a full sync, each profile must get its own instance: N1 in the unlocked profile's
        // inbox and B1 in the other profile's inbox.
        AuditServers.sync();
        assertNotNull(InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("N1"));
        assertNotNull(ProfileManager.getInstance().getProfileById("other"));
        assertNotNull(InboxManager.getInstance().getInbox("other").getSurveyById("B1"));

        // a MAJ profile unlocked the same way stays MAJ
        profile = AuditServers.onlyProfile("ana", "secret", server.url(), true);
        // The profile is replaced by a MAJ one and locked again, so the same server unlock is
        // tried on that kind.
        profile.setLocked(true);
        LockScreen majScreen = start(false);
        unlock(majScreen, "renewed");
        Ui.waitFor(majScreen::isFinishing);
        assertTrue(ProfileManager.getInstance().getProfileById(profile.getId()).isMAJ());
    }

    @Test
    public void changeUserRemovesTheProfileOnceTheRulesManifestIsReachable() throws Exception {
        startServer();
        LockScreen screen = start(false);
        screen.findViewById(R.id.buttonChangeUser).performClick();
        // The negative button cancels, keeping the profile count at 1. The positive button below
        // removes the profile and ends the screen with result code 14.
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, ProfileManager.getInstance().getProfileCount());

        screen.findViewById(R.id.buttonChangeUser).performClick();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(screen::isFinishing);
        assertEquals(14, shadowOf(screen).getResultCode());
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }

    @Test
    public void anAuthenticationErrorOfASyncEndingMeanwhileOffersToChangeUser() throws Exception {
        startServer();
        LockScreen screen = start(false);
        // A sync started while the screen is shown fails authentication, because the server knows
        // a different password, and must bring up the change-user confirmation dialog.
        SyncManager.getInstance().startSync(false);
        Ui.waitFor(() -> !SyncManager.getInstance().syncing);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("CONFIRM_AUTH_ERROR_CHANGE_USER") != null);
    }

    @Test
    public void changeUserKeepsTheProfileWhenTheManifestCannotBeFetched() throws Exception {
        // No server is started, so with hosts set to this address the manifest cannot be fetched.
        // Confirming change user then shows an error and keeps the profile.
        System.setProperty("mobiaudit.hosts", "http://127.0.0.1:9");
        LockScreen screen = start(false);
        screen.findViewById(R.id.buttonChangeUser).performClick();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("message_error") != null);
        assertFalse(screen.isFinishing());
        assertEquals(1, ProfileManager.getInstance().getProfileCount());
    }
}
