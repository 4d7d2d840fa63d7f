/*
 * Checks ProfileManager, the singleton that holds the profiles. The profile list follows the MSP
 * records fetched from the server, and the active profile and its changes are written to the app's
 * profiles file without the password in plain bytes. The tour profile takes over the active
 * profiles until it is removed, an empty file gives no profiles, and a legacy multipleProfiles.txt
 * is migrated. The reloaded helper clears the loaded flag and calls load, so the reads after it
 * reflect what was written to storage, not just what is in memory.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cylara.common.msp.MspParser;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.sync.SyncApi;
import com.cylara.mobiaudit.testsupport.AppData;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.util.StorageFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import auditserver.AuditServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile store: the server's profile list, the active profile, the tour, and the file they are kept in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    private static ProfileManager reloaded() {
        ProfileManager pm = ProfileManager.getInstance();
        pm.loaded = false;
        pm.load();
        return pm;
    }

    @Test
    public void profilesFollowTheServerListAndAreSavedEncrypted() throws Exception {
        AuditServer server = AuditServers.start();
        try {
            Profile maj = AuditServers.onlyProfile("maj", "secret", server.url(), true);
            ProfileManager pm = ProfileManager.getInstance();
            // Adds a profile that the server's list does not contain, so the sync below can be
            // seen removing it.
            Profile gone = new Profile("maj", "secret", "https://gone.example");
            gone.setId("msp-gone");
            pm.addProfile(gone);

            // Fetches and parses the server's MSP list for the active profile. Its alias goes to
            // updateIdentityAlias, and its records drive syncProfiles.
            MspParser list = MspParser.parse(SyncApi.fetchMspList(maj));
            pm.updateIdentityAlias(list.getAlias());
            // syncProfiles returns true for this list. Afterwards msp-gone is dropped, a profile
            // for the listed MSP is added, and the active profile is still the same maj object,
            // now carrying ALIAS-MAJ.
            assertTrue(pm.syncProfiles(list.getRecords()));
            assertNull(pm.getProfileById("msp-gone"));
            assertSame(maj, pm.getActiveProfile());
            assertEquals("ALIAS-MAJ", maj.getIdentityAlias());
            // The new MSP profile's position in the active list is not fixed, so the index picks
            // whichever of the two entries is not maj.
            Profile msp = pm.getActiveProfiles().get(pm.getActiveProfiles().get(0) == maj ? 1 : 0);
            assertEquals("First MSP", msp.getProfileStringInbox());
            // The added MSP profile carries the same password as the profile whose list it came
            // from.
            assertEquals("secret", msp.getPassword());

            Profile changed = new Profile("maj", "new secret", server.url(), true);
            changed.setId(maj.getId());
            // Replaces maj with a copy that has a new password, then switches the MSP profile off.
            // toggleActive returns the toggled profile, now inactive.
            pm.replaceProfile(maj.getId(), changed);
            assertFalse(pm.toggleActive(msp.getId()).getActive());
            byte[] stored = Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("profiles").toPath());
            // Decoding the raw bytes as ISO-8859-1 maps every byte to one character, so this
            // search shows the new password does not appear as plain bytes in the file.
            assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("new secret"));

            // After reloading from the file, both profiles remain: maj is active with the new
            // password, and the MSP profile stays off.
            pm = reloaded();
            assertEquals(2, pm.getProfileCount());
            assertEquals("new secret", pm.getActiveProfile().getPassword());
            assertEquals(1, pm.getActiveProfiles().size());
            assertFalse(pm.getProfileById(msp.getId()).getActive());
        } finally {
            server.stop();
            System.clearProperty("mobiaudit.hosts");
        }
    }

    @Test
    public void theTourReplacesTheActiveProfilesUntilItEnds() {
        Profile maj = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        ProfileManager pm = ProfileManager.getInstance();
        // Adding the tour profile deactivates the existing profile and puts the demo user first
        // among the active profiles, and the app reports tour mode.
        pm.addTourProfile();
        assertFalse(maj.getActive());
        assertEquals("demouser", pm.getActiveProfiles().get(0).getUsername());
        assertTrue(MobiAuditApplication.isTourMode());

        // Removing the tour profile leaves only the original profile and turns it back on.
        pm.removeTourProfile();
        assertEquals(1, pm.getProfileCount());
        assertTrue(maj.getActive());
    }

    @Test
    public void anEmptyProfilesFileStartsWithNoProfiles() throws Exception {
        AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        for (boolean encrypted : new boolean[]{true, false}) {
            AppData.setEncrypted(encrypted);
            // Truncates the profiles file to zero bytes before each reload, so both the encrypted
            // and the plain read path must accept an empty file.
            RuntimeEnvironment.getApplication().openFileOutput("profiles", 0).close();
            reloaded();
        }
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }

    @Test
    public void theLegacyProfilesFileIsMigratedAndTheStartIsLogged() throws Exception {
        Profile maj = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        // With the profiles file deleted, load falls back to multipleProfiles.txt in the data
        // directory.
        RuntimeEnvironment.getApplication().deleteFile("profiles");
        // The legacy JSON is keyed by id and holds a URL-encoded username, legacy%20user, which
        // the migration decodes to legacy user.
        StorageFiles.writeTextFile(ProfileManager.dataDirectory + "multipleProfiles.txt",
                "{\"old\":{\"username\":\"legacy%20user\",\"url\":\"https://old.example\",\"active\":true,\"maj\":true}}", false);

        ProfileManager pm = reloaded();
        // After migration the profiles file exists again, the legacy profile is active and can be
        // found by its id, and its audit log holds Application Launched. The earlier profile is
        // gone because the list now comes only from the legacy file.
        assertTrue(pm.wasMigrated());
        Profile legacy = pm.getActiveProfile();
        assertEquals("legacy user", legacy.getUsername());
        assertSame(legacy, pm.getProfileById(legacy.getId()));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("profiles").exists());
        assertTrue(AuditLog.readLog(legacy.getId()).contains("Application Launched"));
        assertNull(pm.getProfileById(maj.getId()));
    }
}
