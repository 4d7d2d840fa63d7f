/*
 * Drives push registration and push delivery against a local audit server started for each test.
 * Setup stores a registration id in the default shared preferences before the first sync, so that
 * sync carries the id to the server, which records it under the user name and profile id. The push
 * helper goes the way a real push does: a broadcast reaches the receiver, the receiver starts the
 * intent service, and the recorded start intent is then handed to the service to handle. Results
 * are read from the server's recorded data and from the notifications posted to the notification
 * manager.
 */
package com.cylara.mobiaudit.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import auditserver.AuditServer;

/** Push messages: the registration sent with the sync, and what a received message does. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private AuditServer server;
    private Profile profile;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerWithTheServer() throws Exception {
        // A fresh server each test; it is started before the profile is built because the profile
        // is pointed at its URL.
        server = AuditServers.start();
        // The sync manager is a singleton shared by all tests, so its main-activity link is
        // cleared before this test syncs.
        SyncManager.getInstance().setMainActivity(null);
        profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);
        // The id must be stored before the sync below, since the first test expects that very sync
        // to have sent it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("registration_id", "REG-1").commit();
        AuditServers.sync();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Delivers a push message the way the platform does: to the receiver, which starts the service. */
    private void push(Intent message) {
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The receive action plus the app's package as category is what makes the broadcast match
        // the push receiver; Ui.idle lets it run before the started service is collected.
        app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()), null);
        Ui.idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric records a started service without running it, so the recorded intent is
        // handled by a service built here.
        Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void theIdIsSentOnceAndAMessageBecomesANotification() throws Exception {
        // The server keys registrations as "user/profileId".
        assertEquals("REG-1", server.data.registrations.get("alice/" + profile.getId()));
        // After clearing, a second sync with the same stored id must send nothing, which shows the
        // id goes up only once.
        server.data.registrations.clear();
        AuditServers.sync();
        assertTrue(server.data.registrations.isEmpty());

        // A message carrying a profile id becomes a survey notification whose text is title and
        // location joined by " - ".
        push(new Intent().putExtra("profile_id", profile.getId()).putExtra("survey_title", "Store visit").putExtra("survey_location", "Main Street 1"));
        assertEquals("Store visit - Main Street 1", notification(5321).extras.getString(Notification.EXTRA_TEXT));

        // A message with the gcm.notification title and body fields becomes a separate
        // notification under its own id, showing the body as text.
        push(new Intent().putExtra("gcm.notification.title", "Hello").putExtra("gcm.notification.body", "New rates"));
        assertEquals("New rates", notification(5322).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMessageForAnInactiveProfileUnregistersIt() throws Exception {
        // Deactivating and saving the profile is what turns an incoming message into an
        // unregistration instead of a notification.
        profile.setActive(false);
        ProfileManager.getInstance().save();

        push(new Intent().putExtra("profile_id", profile.getId()).putExtra("survey_title", "Store visit"));
        // The unregistration reaches the server in the background, so the test waits for it before
        // checking that no notification was posted.
        Ui.waitFor(() -> server.data.registrations.isEmpty());
        assertNull(notification(5321));
    }
}
