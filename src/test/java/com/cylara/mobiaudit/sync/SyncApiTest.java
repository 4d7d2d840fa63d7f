/*
 * Tests SyncApi's single-request survey calls against a local AuditServer. Accept, decline and
 * submit each return a boolean and change the server's instance records. An address with no server
 * makes the attachment upload and the attachment list return null.
 */
package com.cylara.mobiaudit.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.util.StorageFiles;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import auditserver.AuditServer;

/** The one-call survey operations of SyncApi against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncApiTest {

    /**
     * Gson fills only the id, and the profile supplies the URL and credentials that SyncApi sends.
     */
    private static Survey survey(Profile profile, String id) {
        Survey survey = new Gson().fromJson("{\"id\": \"" + id + "\"}", Survey.class);
        survey.setProfile(profile);
        return survey;
    }

    @Test
    public void acceptDeclineAndSubmitChangeTheSurveysOnTheServer() throws Exception {
        AuditServer server = AuditServers.start();
        try {
            // I1 is not in this seed; the server's start seed provides it, and the accept is
            // checked on it.
            server.seed("{\"instances\": [{\"id\": \"I2\", \"user\": \"alice\", \"protoid\": \"P1\"}, {\"id\": \"I3\", \"user\": \"alice\", \"protoid\": \"P1\"}]}");
            Profile profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);
            Survey declined = survey(profile, "I2");
            declined.declineReason = "Too far away";
            Survey done = survey(profile, "I3");

            assertTrue(SyncApi.acceptSurvey(survey(profile, "I1")));
            assertTrue(SyncApi.declineSurvey(declined));
            assertTrue(SyncApi.submitSurvey(done));
            assertTrue(server.data.instances.get("I1").accepted);
            assertEquals("Too far away", server.data.instances.get("I2").declineReason);
            assertTrue(server.data.instances.get("I3").submitted);

            // a second submit is refused by the server and logged
            assertFalse(SyncApi.submitSurvey(done));
            // The refused second submit must leave an "ERROR SUBM" entry in the profile's audit
            // log.
            assertTrue(AuditLog.readLog(profile.getId()).contains("ERROR SUBM"));
            // O1 is an id the server does not know, so accept returns false.
            assertFalse(SyncApi.acceptSurvey(survey(profile, "O1")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aServerThatDoesNotAnswerFailsTheUploadAndTheAttachmentListWithNull() throws Exception {
        // Nothing answers on port 1 of the loopback address, so both calls below fail at the
        // request.
        Profile profile = AuditServers.onlyProfile("alice", "secret", "http://127.0.0.1:1", false);
        // The file the upload reads is written first, so the null comes from the request and not
        // from a missing file.
        StorageFiles.writeTextFile("Photos/photo.jpg", "jpeg", false);
        assertNull(SyncApi.uploadAttachment(profile, "I1", "Q1", "Photos/photo.jpg", "photo.jpg", null));
        assertNull(SyncApi.fetchSurveyAttachments(profile, "I1"));
    }
}
