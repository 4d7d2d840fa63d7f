/*
 * Integration tests of SyncManager's full sync against a local AuditServer that startServer starts
 * and stopServer stops. A test seeds the server, keeps one profile through
 * AuditServers.onlyProfile and runs AuditServers.sync, which starts a sync and waits until the
 * syncing flag clears. It then checks the server's data, the inbox held by InboxManager and the
 * files under the profile's data directory. The cases covered are the inbox download and upload of
 * device work, errors per profile, conflict choices, the account's server list, the version check
 * and the rules script.
 */
package com.cylara.mobiaudit.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.database.DatabaseHelper2;
import com.cylara.mobiaudit.database.DatasetDao;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.AuditFileStore;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.testsupport.AppData;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;
import com.cylara.mobiaudit.util.StorageFiles;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import auditserver.AuditData;
import auditserver.AuditServer;

/** The sync of all active profiles against the stand-in server, as SyncManager starts it. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /**
     * A new server for each test. AuditServers.start also points the mobiaudit.hosts property at
     * it.
     */
    private AuditServer server;

    @Before
    public void startServer() throws Exception {
        // Plain storage lets the test compare file contents directly through StorageFiles and
        // java.io.
        AppData.setEncrypted(false);
        // Detaches any main screen that an earlier test left on the singleton sync manager.
        SyncManager.getInstance().setMainActivity(null);
        server = AuditServers.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The id and "/" are appended directly, so the data directory must already end with a
     * separator.
     */
    private static String dir(Profile profile) {
        return MobiAuditApplication.getDataDirectory() + profile.getId() + "/";
    }

    private static Inbox inbox(Profile profile) {
        return InboxManager.getInstance().getInbox(profile.getId());
    }

    @Test
    public void fullSyncDownloadsTheInboxAndSendsBackWhatWasDoneOnTheDevice() throws Exception {
        // This seed adds instance I2 and attachment A1 of survey I1, whose bytes come from the png
        // named in "file"; I1 itself comes from the start seed.
        server.seed("{\"instances\": [{\"id\": \"I2\", \"user\": \"alice\", \"name\": \"Old\", \"protoid\": \"P1\", \"GenerationVersion\": \"3\"}],"
                + " \"attachments\": [{\"AttachmentID\": \"A1\", \"SurveyInstanceID\": \"I1\", \"FileExtension\": \"png\", \"FilePath\": \"shelf.png\","
                + " \"Password\": \"pw\", \"file\": \"stubs/auditserver/seed/store.png\"}]}");
        server.data.instances.get("I1").survey.addProperty("imagecount", 1);
        Profile profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);

        // An empty error map means every profile synced without an error.
        assertTrue(AuditServers.sync().isEmpty());
        Inbox inbox = inbox(profile);
        assertEquals(3, inbox.surveys.size());
        // The proto, the survey XML, the resource and the dataset rows below all land under the
        // profile's directory.
        assertEquals(server.data.protos.get("P1").content, StorageFiles.readTextFile(dir(profile) + "Protos/P1.txt"));
        assertEquals("<Survey id=\"I1\" protoid=\"P1\"></Survey>\n", AuditFileStore.readSurvey(profile.getId(), "I1"));
        assertEquals("Bring the checklist.", StorageFiles.readTextFile(dir(profile) + "Resources/R1.txt"));
        DatasetDao datasets = new DatasetDao(new DatabaseHelper2(MobiAuditApplication.getAppContext(), profile.getId()));
        // Dataset D1 is looked up by the key the inbox stores with its date, and its table must
        // hold two rows.
        assertEquals(2, datasets.selectRows(inbox.getResourcesKeysWithDate().get("D1"), null, null).size());
        // A1 is stored byte for byte as I1/A1.txt under external storage.
        assertArrayEquals(server.data.attachments.get("A1").bytes, read(dir(profile) + "I1/A1.txt"));

        // on the device: answers and a 2.5 MB photo for I1, a suspend, a walk-in survey from the template, I2 discarded
        Survey survey = inbox.getSurveyById("I1");
        // The saved flag and a suspend count of 2 are what the second sync turns into the posted
        // view state and the MOBIAUDIT.SUSPEND event with intParam1 "2".
        survey.saved = true;
        survey.setSuspendCount(2);
        AuditFileStore.appendViewState(profile.getId(), "I1", "{\"Q1\":\"yes\"}", false);
        // 2,500,000 bytes of the value 7. The server copy must match every byte.
        byte[] photo = new byte[2500000];
        Arrays.fill(photo, (byte) 7);
        write(dir(profile) + "I1/local.jpg", photo);
        AttachmentImage image = new Gson().fromJson("{\"id\": \"local1\", \"originalName\": \"photo.jpg\", \"qid\": \"Q1\", \"type\": \"image\"}",
                AttachmentImage.class);
        // The filename is profile id, survey folder and file name, without the data directory that
        // write() put in front.
        image.setFilename(profile.getId() + "/I1/local.jpg");
        // Loading the existing map, which already holds A1 from the first sync, and adding to it
        // keeps A1 next to local1 when it is saved.
        HashMap<String, AttachmentImage> images = AttachmentStore.getInstance().loadAttachments(profile, survey);
        images.put("local1", image);
        AttachmentStore.getInstance().saveAttachments(profile, survey, images);
        // A temp survey built from template T1 with no server id. After the sync it must carry the
        // id of the server instance whose rid ends with walkin1.
        Survey walkIn = new Gson().fromJson("{\"id\": \"walkin1\", \"protoid\": \"P1\", \"GenerationVersion\": \"3\", \"temp\": true,"
                + " \"templeteSurveyId\": \"T1\"}", Survey.class);
        walkIn.setProfile(profile);
        inbox.surveys.add(walkIn);
        // Discarding I2 on the device must mark it deleted on the server and remove it from the
        // inbox.
        profile.discardedAdd("I2");
        AuditLog.appendEntry(profile.getId(), "I1", "TEST", "device log line");
        InboxManager.getInstance().saveInbox(profile.getId());

        assertTrue(AuditServers.sync().isEmpty());
        AuditData.Instance posted = server.data.instances.get("I1");
        assertEquals("{\"Q1\":\"yes\"}", posted.viewState);
        assertEquals("MOBIAUDIT.SUSPEND", posted.events.get(0).get("eventType"));
        assertEquals("2", posted.events.get(0).get("intParam1"));
        // The server assigns the upload's id, so the photo is found by its FilePath; the loop
        // keeps the last match.
        AuditData.Attachment uploaded = null;
        for (AuditData.Attachment a : server.data.attachments.values()) {
            uploaded = "photo.jpg".equals(a.get("FilePath")) ? a : uploaded;
        }
        assertArrayEquals(photo, uploaded.bytes);
        // After the upload, the local attachment is stored under the server's AttachmentID, so the
        // one id other than A1 must equal it.
        assertEquals(uploaded.get("AttachmentID"), AttachmentStore.getInstance().loadAttachments(profile, survey).keySet()
                .stream().filter(id -> !"A1".equals(id)).findFirst().get());
        assertTrue(server.data.instances.get("I2").deleted);
        assertNull(inbox.getSurveyById("I2"));
        AuditData.Instance created = null;
        for (AuditData.Instance in : server.data.instances.values()) {
            // Instances with a null rid are skipped, and the last one whose rid ends with walkin1
            // is kept.
            created = in.rid != null && in.rid.endsWith("walkin1") ? in : created;
        }
        assertEquals(created.id(), walkIn.getServerID());
        // Only the first black box entry is checked, and it must contain the line appended to the
        // audit log.
        assertTrue(server.data.blackBox.values().iterator().next().contains("device log line"));
    }

    @Test
    public void errorsAreKeptPerProfileAndReachTheCallback() throws Exception {
        server.seed("{\"users\": [{\"username\": \"bob\", \"password\": \"pw\", \"blocked\": true}]}");
        // Three profiles fail in three ways: a wrong password, a user the seed marks blocked, and
        // a server that has stopped.
        Profile wrong = AuditServers.onlyProfile("alice", "wrong", server.url(), false);
        Profile blocked = new Profile("bob", "pw", server.url());
        blocked.setId("blocked");
        ProfileManager.getInstance().addProfile(blocked);
        // Starting on port 0 and stopping at once yields a URL where nothing answers.
        AuditServer gone = AuditServer.start(0, null);
        gone.stop();
        Profile unreachable = new Profile("alice", "secret", gone.url());
        unreachable.setId("unreachable");
        ProfileManager.getInstance().addProfile(unreachable);

        HashMap<String, ArrayList<SyncError>> errors = AuditServers.sync();
        // Each message is taken from the second error in that profile's list, so each list holds
        // at least two errors.
        assertEquals("ERROR_AUTHENTIVATION_FAILURE", errors.get(wrong.getId()).get(1).getException().getMessage());
        assertEquals("ERROR_AUTHENTIVATION_FAILURE_BLOCKED", errors.get("blocked").get(1).getException().getMessage());
        assertEquals("ERROR_NO_CONNECTION", errors.get("unreachable").get(1).getException().getMessage());
        // The syncing flag is cleared even though every profile failed.
        assertFalse(SyncManager.getInstance().syncing);
    }

    @Test
    public void theUsersChoiceDecidesWhichAnswersWinAConflictBetweenALocalAndAServerEdit() throws Exception {
        Profile profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);
        // The main screen is needed so that the conflict dialog can be shown and answered.
        MobiAudit main = Ui.startMain();
        // Starting the main screen starts a sync, so the rounds begin only after I1 is in the
        // inbox and that sync has ended.
        Ui.waitFor(() -> inbox(profile).getSurveyById("I1") != null && !SyncManager.getInstance().syncing);
        AuditData.Instance onServer = server.data.instances.get("I1");
        // The first round keeps the server copy and the second the local copy. Each round sets up
        // a fresh local and server edit.
        for (int choice : new int[] { R.id.buttonServer, R.id.buttonLocal }) {
            inbox(profile).getSurveyById("I1").saved = true;
            AuditFileStore.appendViewState(profile.getId(), "I1", "{\"Q1\":\"local\"}", false);
            onServer.viewState = "{\"Q1\":\"server\"}";
            onServer.results.put("Q1", "server");
            // Appending the choice's id gives each round its own server versionid.
            onServer.survey.addProperty("versionid", "EDITEDONSERVER" + choice);

            main.startSync();
            // Waits for the dialog on top to be the one with the conflict buttons, not just any
            // showing dialog.
            Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.buttonLocal) != null);
            ShadowDialog.getLatestDialog().findViewById(choice).performClick();
            Ui.waitFor(() -> !SyncManager.getInstance().syncing);

            String kept = choice == R.id.buttonLocal ? "local" : "server";
            assertEquals("{\"Q1\":\"" + kept + "\"}", onServer.viewState);
            // The stored survey XML holds the view state entity-escaped, so its quotes appear as
            // &quot;.
            assertTrue(AuditFileStore.readSurvey(profile.getId(), "I1").contains("Q1&quot;:&quot;" + kept));
        }
        // After the round that keeps the local answers, the server's results carry useClient "1".
        assertEquals("1", onServer.results.get("useClient"));
    }

    @Test
    public void choosingTheServerKeepsTheServerCopyOfAnOlderGenerationSurvey() throws Exception {
        // Generation version 2 marks I1 as older-generation. The local answers are then set in
        // parsedXML instead of a view state.
        server.data.instances.get("I1").survey.addProperty("GenerationVersion", "2");
        Profile profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);
        AuditServers.sync();
        Survey survey = inbox(profile).getSurveyById("I1");
        survey.saved = true;
        survey.parsedXML = "&Q1=local";
        server.data.instances.get("I1").survey.addProperty("versionid", "EDITEDONSERVER");
        server.data.instances.get("I1").surveyXml = "<Survey>server</Survey>";
        // No main screen is attached, so the choice is stored ahead instead of being answered in a
        // dialog.
        MobiAuditApplication.setConflictChoice(R.id.buttonServer);

        SyncManager.getInstance().startSync(false);
        // The choice is set again whenever it reads null, in case the sync clears it after using
        // it. The loop ends once syncing is false.
        Ui.waitFor(() -> {
            if (MobiAuditApplication.getConflictChoice() == null) {
                MobiAuditApplication.setConflictChoice(R.id.buttonServer);
            }
            return !SyncManager.getInstance().syncing;
        });

        // With the server copy kept, no local answer reaches the server results, and the server's
        // XML and versionid replace the local ones.
        assertTrue(server.data.instances.get("I1").results.isEmpty());
        assertEquals("<Survey>server</Survey>", AuditFileStore.readSurvey(profile.getId(), "I1"));
        assertEquals("EDITEDONSERVER", inbox(profile).getSurveyById("I1").versionid);
    }

    @Test
    public void theServerListOfAMajAccountAddsAndRemovesProfiles() throws Exception {
        // The last argument true makes this an account that receives a server list from the
        // server.
        AuditServers.onlyProfile("maj", "secret", server.url(), true);
        String msp = server.url() + "/msp1";
        // One entry: id 7, name North and a URL on the same server.
        server.data.users.get("maj").msps = JsonParser.parseString("[{\"id\": \"7\", \"name\": \"North\", \"url\": \"" + msp + "\"}]").getAsJsonArray();

        assertTrue(AuditServers.sync().isEmpty());
        Profile added = null;
        for (Profile p : ProfileManager.getInstance().getProfiles()) {
            added = msp.equals(p.getUrl()) ? p : added;
        }
        // The added profile takes the entry's name as its inbox label, while the active profile
        // keeps the account's own alias.
        assertEquals("North", added.getProfileStringInbox());
        assertEquals("ALIAS-MAJ", ProfileManager.getInstance().getActiveProfile().getIdentityAlias());

        // An empty list on the next sync removes the profile that was added before.
        server.data.users.get("maj").msps = new com.google.gson.JsonArray();
        assertTrue(AuditServers.sync().isEmpty());
        assertNull(ProfileManager.getInstance().getProfileById(added.getId()));
    }

    @Test
    public void theVersionCheckAnswerReachesTheApp() throws Exception {
        Profile profile = AuditServers.onlyProfile("maj", "secret", server.url(), true);
        // A minimum version one above the app's own code must end as status "versionError" in the
        // inbox details.
        server.data.minVersionInt = MobiAuditApplication.getVersionCode() + 1;

        AuditServers.sync();
        assertEquals("versionError", inbox(profile).getInboxDetails().onboarding.getStatus());
    }

    @Test
    public void aNewRulesManifestReplacesTheStoredRulesScript() throws Exception {
        AuditServers.onlyProfile("alice", "secret", server.url(), false);
        // A manifest naming the script file with version 3. The sync stores the script and the
        // manifest text in the data directory.
        server.data.rulesManifest = "{\"manifest\": \"SkipsAndTriggers2Execute_manifest.js\", \"version\": \"3\"}";
        server.data.rulesScript = "var skipsAndTriggersVersion = 3;";

        AuditServers.sync();
        String data = MobiAuditApplication.getDataDirectory();
        assertEquals(server.data.rulesScript, StorageFiles.readTextFile(data + "SkipsAndTriggers2Execute.js"));
        assertEquals(server.data.rulesManifest, StorageFiles.readTextFile(data + "SkipsAndTriggers2Execute_manifest.js"));

        // The second manifest has version 4 but no script name, and the stored script must remain
        // the version 3 text.
        server.data.rulesManifest = "{\"version\": \"4\"}";
        server.data.rulesScript = "broken";
        AuditServers.sync();
        assertEquals("var skipsAndTriggersVersion = 3;", StorageFiles.readTextFile(data + "SkipsAndTriggers2Execute.js"));
    }

    /**
     * The path is relative to external storage, like the paths built by dir.
     */
    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath());
    }

    private static void write(String path, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent directories are created so that a path in a new folder can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
