/*
 * Checks that InboxManager keeps a profile's inbox on disk: surveys and per-survey geolocations
 * that are saved come back after the singleton is reset. It also checks that an inbox synced from
 * the local AuditServer is dropped when its profile is switched off and restored when it is
 * switched on again. A data file not in the expected encrypted form makes ensureLoaded throw. Each
 * reload goes through resetInstance, then getInstance and ensureLoaded, before getInbox is read.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;
import com.cylara.mobiaudit.util.StorageFiles;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;

import auditserver.AuditServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A profile's inbox file: what is saved loads back, also when the profile is turned on again, and a broken file stops the load. */
@RunWith(RobolectricTestRunner.class)
public class InboxManagerTest {

    @Test
    public void aSavedInboxLoadsBackWithItsSurveysAndGeoLocations() {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        InboxManager im = InboxManager.getInstance();
        // ensureLoaded is called before getInbox, so the profile's inbox exists to add the survey
        // to.
        im.ensureLoaded();
        Survey survey = new Gson().fromJson("{\"id\":\"s1\",\"name\":\"Store visit\",\"city\":\"Lisboa\"}", Survey.class);
        Date saved = new Date(1700000000000L);
        // A fixed timestamp lets the reloaded value be checked with equals.
        survey.setTimestamp(saved);
        im.getInbox(profile.getId()).surveys.add(survey);
        ArrayList<GeoLocation> locations = new Gson().fromJson("[{\"qid\":\"q1\",\"latitude\":38.7,\"longitude\":-9.1}]",
                new com.google.gson.reflect.TypeToken<ArrayList<GeoLocation>>() {}.getType());
        im.putGeoLocations(profile.getId(), "s1", locations);
        im.saveInbox(profile.getId());

        // Dropping the singleton makes the next getInstance read the saved file instead of reusing
        // the in-memory inbox.
        InboxManager.resetInstance();
        im = InboxManager.getInstance();
        im.ensureLoaded();
        Inbox inbox = im.getInbox(profile.getId());
        Survey loaded = inbox.getSurveyById("s1");
        assertEquals("Store visit", loaded.getName());
        // assertSame shows the loaded survey is linked to the same Profile object that the profile
        // store holds, not to a separate copy.
        assertSame(profile, loaded.getProfile());
        assertEquals(saved, loaded.getTimestamp());
        // The geo string is the qid, latitude and longitude, then two more fields that default to
        // 0.0 and 0, ending in a semicolon.
        assertEquals("q1,38.7,-9.1,0.0,0;", im.getGeoLocations(profile.getId(), "s1").get(0).getGeoString());
        // Loading the inbox also fills StateNotifier's list, which now holds the one visible
        // survey.
        assertEquals(1, StateNotifier.getInstance().getSurveyList().size());
    }

    @Test
    public void aProfileTurnedOnAgainGetsItsSyncedInboxBack() throws Exception {
        AuditServer server = AuditServers.start();
        try {
            Profile alice = AuditServers.onlyProfile("alice", "secret", server.url(), false);
            Ui.startMain();
            // An empty result from AuditServers.sync() is expected; after it, the server's survey
            // I1 is in alice's inbox.
            assertTrue(AuditServers.sync().isEmpty());
            assertEquals("Store visit", InboxManager.getInstance().getInbox(alice.getId()).getSurveyById("I1").getName());

            ProfileManager.getInstance().toggleActive(alice.getId());
            // Switching the profile off unloads its inbox at once, so getInbox returns null.
            assertNull(InboxManager.getInstance().getInbox(alice.getId()));
            ProfileManager.getInstance().toggleActive(alice.getId());
            // Switching it on again restores the inbox later rather than at once, hence the wait
            // before reading it.
            Ui.waitFor(() -> InboxManager.getInstance().getInbox(alice.getId()) != null);
            assertEquals("Store visit", InboxManager.getInstance().getInbox(alice.getId()).getSurveyById("I1").getName());
            // Waits for the sync that the reactivation started to finish before the finally block
            // stops the server.
            Ui.waitFor(() -> !SyncManager.getInstance().syncing);
        } finally {
            // The cleanup runs in finally, so the server is stopped and mobiaudit.hosts is cleared
            // even when an assertion fails.
            server.stop();
            System.clearProperty("mobiaudit.hosts");
        }
    }

    @Test
    public void anUnreadableInboxFileStopsTheLoad() {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        // Overwrites the profile's data.txt with plain, unencrypted text, so the next load meets a
        // file it cannot read.
        StorageFiles.writeTextFile(ProfileManager.dataDirectory + profile.getId() + "data.txt", "not encrypted", false);
        InboxManager.resetInstance();
        try {
            // Loading must throw InboxManagerFileReadException wrapping a RuntimeException;
            // reaching fail() means the broken file was accepted.
            InboxManager.getInstance().ensureLoaded();
            fail();
        } catch (InboxManagerFileReadException e) {
            assertTrue(e.getCause() instanceof RuntimeException);
        }
    }
}
