/*
 * Bridges JavaScript in a WebView to the quota content provider. Each JavaScript-facing method
 * gathers ids, mostly from the survey set through setSurvey, turns them into strings and hands
 * them to callQuotaWebInterface with a callback id and a provider path. That helper queries the
 * provider on the thread-pool executor with the profile id as selection and reads one string from
 * the cursor. Back on the UI thread, it passes that string, or the stack trace of any failure, to
 * JavaScript through executeOSMCallback with a success flag. setSurvey must run before any method
 * that reads survey.
 */
package com.cylara.mobiaudit.quotas;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.script.JsBridge;
import com.cylara.mobiaudit.script.ScriptCallFormatter;

public class QuotasJSStuff {

    private final Context context;
    /**
     * Null until setSurvey is called; methods that read it would then throw NullPointerException
     * on the JavaScript bridge thread.
     */
    private Survey survey;
    private final Profile profile;
    private final WebView webView;

    public QuotasJSStuff(Context context, Profile profile, WebView webView) {
        this.context = context;
        this.profile = profile;
        this.webView = webView;
    }

    /**
     * The args become the provider's selectionArgs by position, so their order must match the
     * parsing in QuotasContentProvider for the same method.
     */
    private void callQuotaWebInterface(final int cbId, final String method, final String... args) {
        new AsyncTask<Void, Void, Void>() {
            private String result;
            private Exception failure;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Uri uri = Uri.parse("content://com.onyou.onyoumobile.quotasCP/" + method);
                    // The profile id becomes the selection, which the provider forwards as the
                    // first argument of every exporter call.
                    Cursor cursor = context.getContentResolver().query(uri, null, profile.getId(), args, null);
                    try {
                        cursor.moveToNext();
                        result = cursor.getString(0);
                    } finally {
                        cursor.close();
                    }
                } catch (Exception e) {
                    failure = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result1) {
              // The JavaScript callback receives (false, stack trace) on failure and (true,
              // result) on success; result may be null for save calls.
              if (failure != null) {
                executeOSMCallback(cbId, false, org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(failure));
              } else {
                executeOSMCallback(cbId, true, result);
              }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public void addToComplitionTargetsLocal(int cbId, String proto_ss, boolean mypointStatus) {
        // The survey is looked up by proto_ss in the profile's inbox rather than taken from the
        // current survey field.
        Survey s = InboxManager.getInstance().getInbox(profile.getId()).getSurveyById(proto_ss);
        // The boolean becomes "true" or "false", which the provider compares with "true".
        callQuotaWebInterface(cbId, "addToComplitionTargetsLocal", proto_ss, s.getClientID(), s.getFamilyID(), s.getMystLocationID(), mypointStatus + "");

    }

    @JavascriptInterface
    public void addToQuotaMatchesNotSynced(int cbId, String proto_ss, boolean mypointStatus, String assignedQuotas) {
        Survey s = InboxManager.getInstance().getInbox(profile.getId()).getSurveyById(proto_ss);
        callQuotaWebInterface(cbId, "addToQuotaMatchesNotSynced", proto_ss, s.getClientID(), s.getFamilyID(), s.getMystLocationID(), mypointStatus + "", assignedQuotas);
    }

    /**
     * Executes an OSM callback.
     *
     * @param callbackId Identifies the callback
     * @param callArgs   The arguments of the call
     */
    public void executeOSMCallback(int callbackId, Object... callArgs) {
        JsBridge.runScript(this.webView, ScriptCallFormatter.formatCall(callbackId, callArgs));
    }

    @JavascriptInterface
    public void getFamilies(int cbId) {
        callQuotaWebInterface(cbId, "getFamilies", "" + survey.getClientID());
    }

    @JavascriptInterface
    public void getQuotaCell(int cbId, String identifiers, String family, boolean forceRefresh) {
        // Example: family "current" is replaced by the survey's unescaped family name before
        // sending.
        if ("null".equals(family) || "undefined".equals(family) || "current".equals(family)) {
            family = survey.getFamilyNameUnescaped();
        }
        callQuotaWebInterface(cbId, "getQuotaCell", "" + survey.getClientID(), "" + survey.getMystLocationID(), identifiers,
                "" + family, forceRefresh + "");
    }

    @JavascriptInterface
    public void getQuotaCellStatus(int cbId, String quotaId) {
        callQuotaWebInterface(cbId, "getQuotaCellStatus", "" + quotaId, "" + survey.getFamilyID());
    }

    @JavascriptInterface
    public void getQuotaCompleteDefinitionAndProgress(int cbId, boolean forceRefresh) {
        callQuotaWebInterface(cbId, "getQuotaCompleteDefinitionAndProgress", "" + survey.getClientID(), "" + survey.getMystLocationID(), "" + survey.getFamilyID(), forceRefresh + "");
    }

    @JavascriptInterface
    public void getQuotaStatus(int cbId, String groupId, String overallOrSpecific) {
        // A null groupId or overallOrSpecific becomes the text "null", which the provider maps
        // back to null.
        callQuotaWebInterface(cbId, "getQuotaStatus", "" + survey.getClientID(), "" + survey.getMystLocationID(), "" + survey.getFamilyID(), "" + groupId, "" + overallOrSpecific);
    }

    @JavascriptInterface
    public void getQuotaTable(int cbId, int quotaTblId) {
        callQuotaWebInterface(cbId, "getQuotaTable", "" + survey.getClientID(), "" + survey.getFamilyID(), "" + quotaTblId);
    }

    @JavascriptInterface
    public void getQuotaTables(int cbId) {
        callQuotaWebInterface(cbId, "getQuotaTables", "" + survey.getClientID(), "" + survey.getFamilyID());
    }

    @JavascriptInterface
    public void getReportData(int cbId, long clientID, String locationID, String familyID) {
        callQuotaWebInterface(cbId, "getReportData", "" + clientID, "" + locationID, "" + familyID);
    }

    @JavascriptInterface
    public void getSamplePointStatus(int cbId, boolean forceRefresh) {
        callQuotaWebInterface(cbId, "getSamplePointStatus", "" + survey.getClientID(), "" + survey.getMystLocationID(), "" + survey.getFamilyID(), forceRefresh + "");
    }

    @JavascriptInterface
    public void getStructureForSave(int cbId, String proto_ss, String mypointStatus) {
        // proto_ss and mypointStatus are sent as arguments 0 and 1 and parsed by the provider as
        // two ids.
        callQuotaWebInterface(cbId, "getStructureForSave", "" + proto_ss, "" + mypointStatus);
    }

    public Survey getSurvey() {
        return survey;
    }

    @JavascriptInterface
    public void getVersion(int cbId) {
        // Sends no arguments, so the provider receives a null selectionArgs array.
        callQuotaWebInterface(cbId, "getVersion", (String[]) null);
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

}
