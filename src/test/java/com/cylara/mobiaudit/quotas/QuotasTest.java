/*
 * Syncs a seeded quota document into the profile's quota database before each test. Tests then
 * read it back through QuotaReportExporter and through the JSNativeQuotas bridge taken from the
 * WebView of a survey or quota-report screen. Bridge calls answer later by evaluating
 * RM.CallbackRegistry.execute with the call's id in the page, so answer() polls the last evaluated
 * script for that id. ok() and json() build and unwrap the success form. The tests cover
 * same-version and new-version syncs, lookups, local completions and matches that count until a
 * new quota version, the report page and a quota document that fails to store.
 */
package com.cylara.mobiaudit.quotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.testsupport.AppData;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;
import com.cylara.mobiaudit.util.StringUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import auditserver.AuditServer;

/** Quotas of the stand-in server: the sync into the profile's quota database, and the JSNativeQuotas bridge. */
@RunWith(RobolectricTestRunner.class)
public class QuotasTest {

    /** Survey S7 (client 7, family 3 "Adults", location 100) and the quota document in QuotaSync's format. */
    private static final String SEED = """
        {"protos": [{"protoSurveyID": "5", "protoSurveyVersion": "1", "generationVersion": "3", "content": "<survey><q id='Q1'>Gender</q></survey>"}],
         "instances": [{"id": "S7", "user": "alice", "name": "Street survey", "protoid": "5", "GenerationVersion": "3", "MystClientID": "7",
             "MystClientName": "Acme", "familyID": "3", "familyName": "Adults", "MystLocationID": "100", "locid": "100", "LocationName": "Main Street"}],
         "quotas": {"version": "v1",
           "structures": [{"id": 1, "clientId": 7, "type": "G", "hlq": false, "cells": [
             {"cellId": 11, "name": "Male", "groupIndex": 0, "cellDefinitions": [{"questionName": "Q1", "answerName": "M", "orderIndex": 1, "familyId": 3}]},
             {"cellId": 12, "name": "Female", "groupIndex": 0, "cellDefinitions": [{"questionName": "Q1", "answerName": "F", "orderIndex": 2, "familyId": 3}]},
             {"cellId": 13, "name": "Age18", "nameMax": "Age65", "groupIndex": 1,
              "cellDefinitions": [{"questionName": "Q2", "answerName": "A1", "orderIndex": 3, "familyId": 3}]}]}],
           "families": [{"clientId": 7, "id": 3, "name": "Adults"}],
           "completionTargetsStructure": [{"id": 50, "clientId": 7, "name": "Total", "familyId": 3}],
           "completionTargets": [{"locationId": 100, "targetId": 50, "target": 20, "countCompletedMe": 2, "countCompletedOveral": 5,
             "countCompletedByMeProject": 3}],
           "targets": [{"locationId": 100, "cellId": 11, "familyId": 3, "targetMin": 10, "targetMax": 12},
             {"locationId": 100, "cellId": 12, "familyId": 3, "targetMin": 10}, {"locationId": 100, "cellId": 13, "familyId": 3, "targetMin": 5}],
           "progress": [{"locationId": 100, "cellId": 11, "familyId": 3, "count": 4}],
           "texts": [{"protoId": 5, "language": "en", "localization": "US", "qustionName": "Q1", "answerName": "M", "questionText": "Gender?",
             "answerText": "Man"}, {"protoId": 5, "language": "en", "localization": "US", "qustionName": "Q1", "answerName": "F",
             "questionText": "Gender?", "answerText": "Woman"}],
           "suspendedInstances": [{"instanceId": "X9", "mystLocationId": 100, "state": "S", "targetId": 50}],
           "locationGroups": [{"idx": 1, "locationIds": [100, 101]}],
           "locationGroupTargets": [{"idx": 1, "targetId": 50, "target": 40, "completes": 9}]}}
        """;

    private AuditServer server;
    private Profile profile;
    private WebView webView;
    /**
     * Set by bridge() from the page's registered interface; it stays null until a test opens a
     * screen.
     */
    private QuotasJSStuff quotas;

    @Before
    public void syncQuotas() throws Exception {
        AppData.setEncrypted(false);
        server = AuditServers.start();
        server.seed(SEED);
        profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);
        // sync() returns failures keyed by profile id, so an empty map means no profile failed.
        assertTrue(AuditServers.sync().isEmpty());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String families() {
        return new QuotaReportExporter().getProtoSurveyFamilies(profile.getId(), 7);
    }

    /** Opens S7 in the survey screen, which hands the script the JSNativeQuotas bridge. */
    private void openSurvey() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class).putExtra("EXTRAKEY_SURVEY_ID", "S7")
                .putExtra("EXTRAKEY_PROFILE_ID", profile.getId()).putExtra("EXTRAKEY_PROTO_ID", "5").putExtra("EXTRAKEY_PRACTICE", false);
        // setup() runs the activity through its start-up, so the WebView and its JavaScript
        // interfaces exist when bridge() reads them.
        bridge(Robolectric.buildActivity(SurveyActivity.class, intent).setup().get().findViewById(R.id.webView1));
    }

    private void bridge(WebView page) {
        webView = page;
        quotas = (QuotasJSStuff) shadowOf(webView).getJavascriptInterface("JSNativeQuotas");
    }

    /** What the script's callback cbId was given: "true,unescape('<result>'))", "true,null)" or "false,unescape('<error>'))". */
    private String answer(int cbId) throws Exception {
        // Each call within a test uses a fresh id, so the wait cannot be satisfied by the answer
        // to an earlier call. For example, with id 9 the script
        // RM.CallbackRegistry.execute(9,true,unescape('v1')) becomes true,unescape('v1')) once the
        // prefix is cut and the escapes are undone.
        String call = "RM.CallbackRegistry.execute(" + cbId + ",";
        Ui.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(call));
        return StringUtil.unescape(shadowOf(webView).getLastEvaluatedJavascript().substring(call.length()));
    }

    private static String ok(String json) {
        return "true,unescape('" + json + "'))";
    }

    private static JsonObject json(String answer) {
        // ok("") is 18 characters long. Starting at 15 skips the prefix true,unescape(' and ending
        // 3 before the end drops the closing ')), which leaves the bare JSON.
        return JsonParser.parseString(answer.substring(ok("").length() - 3, answer.length() - 3)).getAsJsonObject();
    }

    @Test
    public void aSyncStoresTheServersQuotasAndASecondSyncOfTheSameVersionChangesNothing() throws Exception {
        QuotaDatabase db = QuotasDatabaseCache.getInstance().getDatabase(profile.getId());
        assertEquals("v1", db.getVersion());
        assertEquals("[{\"id\":3,\"name\":\"Adults\"}]", families());
        // Progress 5 is the seed's countCompletedOveral for location 100, and 20 is its completion
        // target.
        assertEquals("{\"target\":20,\"Progress\":5}", new QuotaReportExporter().getProgressTotals(profile.getId(), 7, 100, 3, true));

        // The family is renamed on the server but the quota version stays v1, so the second sync
        // leaves the stored families as they were.
        server.data.quotas.getAsJsonArray("families").get(0).getAsJsonObject().addProperty("name", "Seniors");
        // A local completion for the same client, family and location adds to the server's count,
        // lifting progress from 5 to 6, and it survives the same-version sync.
        db.insertLocalCompletion("S8", "7", "3", "100", true);
        assertTrue(AuditServers.sync().isEmpty());
        assertEquals("[{\"id\":3,\"name\":\"Adults\"}]", families());
        assertEquals("{\"target\":20,\"Progress\":6}", new QuotaReportExporter().getProgressTotals(profile.getId(), 7, 100, 3, true));
    }

    @Test
    public void theSurveyScriptsLookUpsAnswerWithTheStoredQuotasOrTheError() throws Exception {
        openSurvey();
        quotas.getFamilies(1);
        assertEquals(ok("[{\"id\":3,\"name\":\"Adults\"}]"), answer(1));
        quotas.getQuotaTables(2);
        // Table 0 lists Female before Male although the seed has Male first, and table 1 lists
        // Age18 together with its nameMax Age65.
        assertEquals(ok("{\"q_type\":\"G\",\"tables\":[{\"tbl_idx\":0,\"q_cells\":[\"Female\",\"Male\"]},"
                + "{\"tbl_idx\":1,\"q_cells\":[\"Age18\",\"Age65\"]}]}"), answer(2));
        quotas.getQuotaTable(3, 1);
        assertEquals(ok("[\"Age18\",\"Age65\"]"), answer(3));
        quotas.getQuotaCell(4, "Male", "current", false);
        // The target is the cell's targetMin of 10, and the progress is the seed's count of 4 for
        // cell 11.
        assertEquals(ok("{\"id\":11,\"tbl_idx\":0,\"target\":10,\"progress\":4,\"def\":[{\"q_name\":\"Q1\",\"a_name\":\"M\"}]}"), answer(4));
        quotas.getQuotaCellStatus(5, "Q1");
        assertEquals(ok("[{\"tbl_idx\":0,\"q_count\":1}]"), answer(5));
        quotas.getQuotaStatus(6, "1", null);
        // Asking for table index 1 returns only the Age18 cell, with target 5 and no progress.
        assertEquals(ok("[{\"q_type\":\"G\",\"tbl_idx\":1,\"qc_name\":\"Age18\",\"qc_name_max\":\"Age65\",\"target\":5,\"progress\":0}]"), answer(6));
        quotas.getSamplePointStatus(7, true);
        assertEquals(ok("{\"target\":20,\"Progress\":5}"), answer(7));
        quotas.getQuotaCompleteDefinitionAndProgress(8, true);
        assertEquals(ok("{\"q_type\":\"G\",\"tables\":[{\"tbl_idx\":0,\"q_cells\":["
                + "{\"qc_name\":\"Male\",\"qc_name_max\":null,\"target\":10,\"progress\":4,\"def\":[{\"q_name\":\"Q1\",\"a_name\":\"M\"}]},"
                + "{\"qc_name\":\"Female\",\"qc_name_max\":null,\"target\":10,\"progress\":0,\"def\":[{\"q_name\":\"Q1\",\"a_name\":\"F\"}]}]},"
                + "{\"tbl_idx\":1,\"q_cells\":[{\"qc_name\":\"Age18\",\"qc_name_max\":\"Age65\",\"target\":5,\"progress\":0,"
                + "\"def\":[{\"q_name\":\"Q2\",\"a_name\":\"A1\"}]}]}]}"), answer(8));
        quotas.getVersion(9);
        assertEquals(ok("v1"), answer(9));

        quotas.getQuotaStatus(10, "first", null);
        // A failure comes back as false with the exception text, here from parsing the table
        // index.
        assertTrue(answer(10).startsWith("false,unescape('java.lang.NumberFormatException: For input string: \"first\""));
    }

    @Test
    public void localCompletesCountOnTopOfTheServersCountsUntilTheNextQuotaSync() throws Exception {
        openSurvey();
        quotas.addToComplitionTargetsLocal(1, "S7", true);
        // A call that has no result answers true,null).
        assertEquals("true,null)", answer(1));
        quotas.addToQuotaMatchesNotSynced(2, "S7", true, "[12]");
        assertEquals("true,null)", answer(2));
        quotas.getSamplePointStatus(3, true);
        // The local completion adds 1 to the server's 5, and the unsynced match for cell 12 raises
        // Female's progress from 0 to 1.
        assertEquals(ok("{\"target\":20,\"Progress\":6}"), answer(3));
        quotas.getQuotaCell(4, "Female", "current", false);
        assertTrue(answer(4).contains("\"progress\":1,"));

        // After a sync of a new quota version the local additions no longer count, and the values
        // fall back to the server's 5 and 0.
        server.data.quotas.addProperty("version", "v2");
        assertTrue(AuditServers.sync().isEmpty());
        quotas.getSamplePointStatus(5, true);
        assertEquals(ok("{\"target\":20,\"Progress\":5}"), answer(5));
        quotas.getQuotaCell(6, "Female", "current", false);
        assertTrue(answer(6).contains("\"progress\":0,"));
    }

    @Test
    public void theQuotaReportPageGetsTheReportOfItsSamplePointAndTheStructure() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyActivity.class).putExtra("EXTRAKEY_PROFILE_ID", profile.getId())
                .putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", "QUOTA_REPORT_2").putExtra("EXTRA_KET_CLIENT_ID", "7")
                .putExtra("EXTRA_KET_LOCATION_ID", "100").putExtra("EXTRA_KET_FAMILY_ID", "3");
        bridge(Robolectric.buildActivity(ApplyActivity.class, intent).setup().get().findViewById(R.id.webView1));
        // The special page type, together with the client, location and family extras, makes the
        // screen load the report asset with those values as clientid, objID and fid, and with
        // objType L.
        assertEquals("file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=7&objType=L&objID=100&fid=3",
                shadowOf(webView).getLastLoadedUrl());

        quotas.getReportData(1, 7, "100", "3");
        JsonObject o = json(answer(1));
        // Cells 11 and 12 carry the question and answer texts from the texts rows, while cell 13
        // appears only under targets, and t_max is 0 where the seed gives no targetMax.
        // completedMobiSuspened counts the one suspended instance. hlTarget 40 and hlCompletes 9
        // come from the group target of the location group that holds location 100.
        assertEquals("{\"project\":\"Acme\",\"sp_id\":\"100\",\"sp_name\":\"Main Street\",\"typeId\":\"G\",\"ihl\":false,\"structure\":["
                + "{\"cellId\":11,\"name\":\"Male\",\"groupIndex\":0,\"cellDefinitions\":[{\"questionName\":\"Q1\",\"answerName\":\"M\","
                + "\"orderIndex\":1,\"familyId\":0,\"horizontalIndex\":0,\"questionText\":\"Gender?\",\"answerText\":\"Man\"}]},"
                + "{\"cellId\":12,\"name\":\"Female\",\"groupIndex\":0,\"cellDefinitions\":[{\"questionName\":\"Q1\",\"answerName\":\"F\","
                + "\"orderIndex\":2,\"familyId\":0,\"horizontalIndex\":0,\"questionText\":\"Gender?\",\"answerText\":\"Woman\"}]}],"
                + "\"targets\":[{\"cell_id\":11,\"completedMobi\":0,\"completed\":4,\"t_min\":10,\"t_max\":12},"
                + "{\"cell_id\":12,\"completedMobi\":0,\"completed\":0,\"t_min\":10,\"t_max\":0},"
                + "{\"cell_id\":13,\"completedMobi\":0,\"completed\":0,\"t_min\":5,\"t_max\":0}],"
                + "\"progress\":[{\"family\":\"Adults\",\"target\":20,\"comp_by_you\":2,\"comp_by_you_proj\":3,\"comp_sp\":5,\"completedMobi\":0,"
                + "\"completedMobiSuspened\":1,\"hlTarget\":40,\"hlCompletes\":9}]}", o.toString());

        quotas.getStructureForSave(2, "7", "3");
        o = json(answer(2));
        // The save structure has all three cells but no question or answer texts.
        assertEquals(3, o.getAsJsonArray("structure").size());
        assertFalse(o.toString().contains("questionText"));
    }

    @Test
    public void aSuspendedInterviewIsNotCountedAndAFailedBatchKeepsTheInterviewsEarlierMatches() throws Exception {
        openSurvey();
        // A completion passed with false is not counted, so progress stays 5; the same call with
        // true lifts it to 6.
        quotas.addToComplitionTargetsLocal(1, "S7", false);
        // The answer is awaited though not checked, so the status call runs only after this call
        // has answered.
        answer(1);
        quotas.getSamplePointStatus(2, true);
        assertEquals(ok("{\"target\":20,\"Progress\":5}"), answer(2));
        quotas.addToComplitionTargetsLocal(3, "S7", true);
        answer(3);
        quotas.getSamplePointStatus(4, true);
        assertEquals(ok("{\"target\":20,\"Progress\":6}"), answer(4));

        // Each batch replaces the interview's earlier matches. After [11,12] and then [12], Male
        // is back at its server count of 4 and Female is at 1. The empty batch fails without
        // clearing [12].
        quotas.addToQuotaMatchesNotSynced(5, "S7", true, "[11,12]");
        answer(5);
        quotas.addToQuotaMatchesNotSynced(6, "S7", true, "[12]");
        answer(6);
        quotas.addToQuotaMatchesNotSynced(7, "S7", true, "");
        assertTrue(answer(7).startsWith("false,unescape('java.lang.NullPointerException"));
        quotas.getQuotaCell(8, "Male", "current", false);
        assertTrue(answer(8).contains("\"progress\":4,"));
        quotas.getQuotaCell(9, "Female", "current", false);
        assertTrue(answer(9).contains("\"progress\":1,"));
    }

    @Test
    public void aQuotaDocumentThatFailsToStoreIsASyncErrorAndLeavesTheStoredQuotas() throws Exception {
        // Two families share client 7 and id 4. The sync reports an error for the profile, and the
        // stored version and families stay at v1 and Adults.
        server.seed("{\"quotas\": {\"version\": \"v2\", \"families\": [{\"clientId\": 7, \"id\": 4, \"name\": \"Kids\"},"
                + " {\"clientId\": 7, \"id\": 4, \"name\": \"Teens\"}]}}");
        assertTrue(AuditServers.sync().containsKey(profile.getId()));
        assertEquals("v1", QuotasDatabaseCache.getInstance().getDatabase(profile.getId()).getVersion());
        assertEquals("[{\"id\":3,\"name\":\"Adults\"}]", families());
    }
}
