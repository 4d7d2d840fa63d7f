/*
 * Checks the file store that keeps each profile's survey text, view state, proto scripts and
 * resource files under the data directory. A single round trip writes, reads and deletes all of
 * these, and it is run once with encryption off and once with it on. The app-wide setting is
 * switched through AppData before each run. A separate test puts a directory where the survey file
 * should go, so the plain write fails, and expects that failure to surface as a CipherException.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.testsupport.AppData;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.exceptions.CipherException;
import com.google.gson.Gson;

import java.io.File;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Survey, view-state, proto and resource files of a profile, with the app's encryption on and off. */
@RunWith(RobolectricTestRunner.class)
public class AuditFileStoreTest {

    private static void roundTrip(Profile profile, boolean encrypted) throws Exception {
        AppData.setEncrypted(encrypted);
        String id = profile.getId();
        // The é checks that non-ASCII text survives the write and the read back.
        AuditFileStore.writeSurvey(id, "s1", "<survey>é</survey>");
        assertEquals("<survey>é</survey>", AuditFileStore.readSurvey(id, "s1"));
        String surveyFile = ProfileManager.dataDirectory + id + "/Surveys/s1.txt";
        // Reading the raw file gives the same text only when encryption is off; when it is on, the
        // stored content differs.
        assertEquals(!encrypted, "<survey>é</survey>".equals(StorageFiles.readTextFile(surveyFile)));

        // Both view-state formats are tried; each starts from a deleted file, which reads as an
        // empty string, and the appended pieces read back joined in order.
        for (boolean recordFormat : new boolean[]{true, false}) {
            AuditFileStore.deleteViewState(id, "s1");
            assertEquals("", AuditFileStore.readViewState(id, "s1", recordFormat));
            AuditFileStore.appendViewState(id, "s1", "{a:1}", recordFormat);
            AuditFileStore.appendViewState(id, "s1", "{b:2}", recordFormat);
            assertEquals("{a:1}{b:2}", AuditFileStore.readViewState(id, "s1", recordFormat));
        }

        Proto proto = new Gson().fromJson("{\"protoSurveyID\":\"77\"}", Proto.class);
        // The proto's path is derived from its survey id, so opening by "77" finds the file
        // written here.
        String protoPath = AuditFileStore.protoFilePath(profile, proto);
        StorageFiles.writeTextFile(protoPath, "proto script", false);
        assertEquals("proto script", IOUtils.toString(AuditFileStore.openProtoStream(id, "77"), "UTF-8"));
        AuditFileStore.deleteProto(profile, "77");
        assertFalse(StorageFiles.fileExists(protoPath));

        Resource resource = new Gson().fromJson("{\"guid\":\"r-1\"}", Resource.class);
        // The resource's filename is set to the store's path before writing, so the delete removes
        // that same file and a later read gives null.
        resource.setFilename(AuditFileStore.resourceFilePath(profile, resource));
        StorageFiles.writeTextFile(resource.getFilename(), "a;b", false);
        AuditFileStore.deleteResource(profile, resource);
        assertNull(StorageFiles.readTextFile(resource.getFilename()));
    }

    @Test
    public void aPlainSurveyWriteThatFailsIsNotTakenAsSaved() throws Exception {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        AppData.setEncrypted(false);
        // A directory at the survey file's path makes the plain write fail.
        new File(Environment.getExternalStorageDirectory(), ProfileManager.dataDirectory + profile.getId() + "/Surveys/s1.txt").mkdirs();
        try {
            AuditFileStore.writeSurvey(profile.getId(), "s1", "<survey/>");
            fail();
        } catch (CipherException expected) {
            // reported, as an encrypted write that fails is
        }
    }

    @Test
    public void filesAreWrittenAndReadBackPlainAndEncrypted() throws Exception {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        // Plain first, then encrypted, on the same profile and paths.
        roundTrip(profile, false);
        roundTrip(profile, true);
    }
}
