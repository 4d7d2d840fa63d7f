/*
 * Exposes native features to JavaScript running in the WebView. The page can read app and platform
 * details, drive the host screen's header, navigation and loading states, store small strings, and
 * send HTTP POSTs to the current profile's server. Methods that change the screen post a Runnable
 * with runOnUiThread, because JavaScript interface methods are called on a WebView background
 * thread. Each Runnable checks the activity field again, so work queued before detach() is
 * dropped. Results of asynchronous requests return to the page as JavaScript run through the
 * fragment callbacks, keyed by a request id that is returned at once.
 */
package com.cylara.bridge;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncApi;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the web app in {@link WebView} and the host native app.
 * <p/>
 * All methods inside this class that can be called by JavaScript are
 * annotated with {@link JavascriptInterface} to be visible in the web page.
 */
public class WebAppInterface {

    /**
     * Host activity; detach() sets it to null, after which queued UI work returns early. It is not
     * final for that reason.
     */
    private MobiAudit activity;
    private final WebView webView;
    /**
     * Fragment that owns the WebView: it supplies the profile and fragment arguments, changes
     * screen state, and runs JavaScript in the page.
     */
    private final WebFragment callbacks;
    /**
     * The bridge stores this string for the page and never interprets it; it is null until
     * setLocationHistory is first called.
     */
    private String locationHistory;
    /**
     * Set by setPopupCloseURL and read only by popupClose(); while it is null, popupClose() does
     * nothing.
     */
    private String popupCloseUrl;

    public WebAppInterface(MobiAudit activity, WebView view, WebFragment callbacks) {
        webView = view;
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * Shared by all instances and guarded by the class lock, so concurrent bridge calls on
     * different threads get distinct ids; the first id handed out is 1.
     */
    private static long requestCounter = 0;
    public static synchronized long nextRequestId() {
        return ++requestCounter;
    }

    /**
     * Nulls the activity so that Runnables already posted to the UI thread return early instead of
     * touching a torn-down screen.
     */
    public void detach() {
        activity = null;
    }

    @android.webkit.JavascriptInterface
    public String getPlatform() {
        return "ANDROID_APP";
    }

    @android.webkit.JavascriptInterface
    public int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    @android.webkit.JavascriptInterface
    public int getVersion() {
        return MobiAuditApplication.getVersionCode();
    }

    @android.webkit.JavascriptInterface
    public String getVersionText() {
        return MobiAuditApplication.getVersionName();
    }

    /**
     * The profile's base URL is the prefix for relative request URLs. With no profile it is an
     * empty string, so "/x" then stays "/x".
     */
    @android.webkit.JavascriptInterface
    public String getMAJServer() {
        Profile profile = callbacks.getProfile();
        if ( profile == null ) {
            return "";
        }
        return profile.getUrl();
    }

    /**
     * Every method from here through goInbox follows one pattern: switch to the UI thread, return
     * if detached, then forward to the activity or the fragment.
     */
    @android.webkit.JavascriptInterface
    public void showNetworkError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again here because detach() may run after the Runnable is posted but
                // before it runs.
                if ( activity == null ) return;
                callbacks.showNoConnection();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void showLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                callbacks.showLoading();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                callbacks.hideLoadingMask();
            }
        });
    }

    /**
     * Also called from the async POST's onPostExecute when a request is still unauthorized after
     * the silent re-login.
     */
    @android.webkit.JavascriptInterface
    public void retryWithNewSession() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                callbacks.reloadSession();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void setHeaderTitle(final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                activity.setSubtitle(title);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void setHeaderVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                activity.setHeaderVisible(visible);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void setHeaderLogoVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                activity.setHeaderLogoVisible(visible);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void setNavigationVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                activity.setNavigationVisible(visible);
            }
        });
    }

    /**
     * Unlike its neighbours, this one also checks callbacks for null before forwarding.
     */
    @android.webkit.JavascriptInterface
    public void setCloseButtonVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                if ( callbacks != null ) {
                    callbacks.setCloseVisible(visible);
                }
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void setBackVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                activity.setNavBackOverride(visible);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void backNotHandled() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                callbacks.onBackNotHandled();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void goLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                activity.goLogin();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void goJobBoard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                activity.showJobBoard();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void goInbox() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                activity.showInbox(false);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void logout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                callbacks.logout();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void createProfileSuccess() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                activity.onProfileCreated(true);
            }
        });
    }

    /**
     * Only sends the fragment to its main screen; nothing else is started here.
     */
    @android.webkit.JavascriptInterface
    public void syncMSPs() {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
                    if ( activity == null ) return;
              callbacks.goToMainScreen();
          }
        });
    }

    @android.webkit.JavascriptInterface
    public String getLocationHistory() {
        return locationHistory;
    }

    @android.webkit.JavascriptInterface
    public void setLocationHistory(String history) {
        locationHistory = history;
    }

    /**
     * Passing null turns popupClose() into a no-op.
     */
    @android.webkit.JavascriptInterface
    public void setPopupCloseURL(String url) {
        popupCloseUrl = url;
    }

    /**
     * The attachments text goes through StringUtil.escapeUnicode, is placed in a single-quoted
     * literal, and is decoded in the page with unescape(). The script calls renderAttachments only
     * when popUp and that method are truthy.
     */
    @android.webkit.JavascriptInterface
    public void renderSurveyAttachments(final String attachments) {
        // This method returns early before posting, unlike most methods in this class.
        if ( activity == null ) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                callbacks.runJavascript(
                    "var popUp = SmSurveyAttachmentsUploadPopUp;" +
                        " if( popUp && popUp.renderAttachments ){" +
                        "  popUp.renderAttachments( " +
                        "unescape('" + StringUtil.escapeUnicode(attachments) + "') );" +
                        "  }"
                );
            }
        });
    }

    /**
     * Any exception, including a null current language, gives the page null instead of an error.
     */
    @android.webkit.JavascriptInterface
    public String getCurrentAppLanguage() {
        try {
            return LocalizationManager.getInstance().getCurrent().getCode();
        }
        catch ( Exception e ) {
            return null;
        }
    }

    /**
     * Answers only for one fixed role value; any other role, null included, gets null. The result
     * holds two fragment arguments, for example
     * {"MspID":"7","getInboxCertificationsRequired":"1,2"}. JSONObject.put removes a key whose
     * value is null, so a missing argument leaves its key out.
     */
    @android.webkit.JavascriptInterface
    public String getCertificationIds(String role) {
        if ( ! "APP_GUID_PLACEHOLDER".equals(role) ) {
            return null;
        }
        Bundle arguments = callbacks.getArguments();
        JSONObject object = new JSONObject();
        try {
            object.put("MspID", arguments.getString("ARG_CERT_MSP"));
            object.put("getInboxCertificationsRequired",
                arguments.getString("ARG_CERT_IDS"));
        }
        catch ( JSONException e ) {
            e.printStackTrace();
            return null;
        }
        return object.toString();
    }

    /**
     * Drops the current profile's cookies, so later requests go out without the stored session
     * cookies.
     */
    @android.webkit.JavascriptInterface
    public void testKillSession() {
        Profile profile = callbacks.getProfile();
        if ( profile == null ) return;
        profile.setCookieStore(null);
    }

    @android.webkit.JavascriptInterface
    public void changePassword(String updatedPassword) {
        ProfileManager pm = ProfileManager.getInstance();
        Profile active = pm.getActiveProfile();
        if ( active == null ) {
            return;
        }
        // reset the session and the identity alias, then change the password on the active profile
        active.setCookieStore(null);
        active.setIdentityAlias(null);
        active.setPassword(updatedPassword);
        pm.replaceProfile(active.getId(), active);

        // change the password on all active profiles
        ArrayList<Profile> profiles = pm.getActiveProfiles();
        for (Profile profile : profiles) {
            profile.setPassword(updatedPassword);
            // also clear the cookie store
            profile.setCookieStore(null);
            pm.replaceProfile(profile.getId(), profile);
        }
    }

    @android.webkit.JavascriptInterface
    public void openInBrowser(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                callbacks.openExternalUrl(url);
            }
        });
    }

    /**
     * Replaces the current page in this bridge's own WebView.
     */
    @android.webkit.JavascriptInterface
    public void openInWebView(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( activity == null ) return;
                webView.loadUrl(url);
            }
        });
    }

    /**
     * popupCloseUrl is checked on the calling thread, but the Runnable reads the field again when
     * it runs, not when it is posted.
     */
    @JavascriptInterface
    public void popupClose() {
        if ( popupCloseUrl != null ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( activity == null ) return;
                    webView.loadUrl(popupCloseUrl);
                }
            });
        }
    }

    @JavascriptInterface
    public boolean isWebViewDebug() {
        return MobiAuditApplication.isDebuggable();
    }

    /**
     * Only raises the activity's inboxReloadRequested flag; nothing is fetched here, and the call
     * is ignored once detached.
     */
    @JavascriptInterface
    public void syncOnMyJobs() {
        if ( activity == null ) return;
        activity.inboxReloadRequested = true;
    }

    /**
     * Async version of
     * {@link WebAppInterface#httpRequestPOST(String, String)}.
     */
    @JavascriptInterface
    public String httpRequestPOSTAsync(final String requestUrl, final String postData) {
        // The id goes back to the page at once and is later passed to httpRequestCallBack, so the
        // page can match each response to its request.
        String id = ""+nextRequestId();
        String url = requestUrl;
        if (url != null) {
            if (url.startsWith("/")) {
                url = getMAJServer() + url;
            }
            else if (!url.contains("://") && !url.startsWith("http")) {
                url = getMAJServer() +"/"+ url;
            }
        }
        final String finalUrl = url;
        // Sends the POST off the UI thread. The fetcher field keeps the last HttpFetcher so
        // onPostExecute can read its status after doInBackground returns.
        AsyncTask<Void, Void, String> fetchTask = new AsyncTask<Void, Void, String>() {

            protected HttpFetcher fetcher = null;

            // Each call replaces the fetcher field with a new HttpFetcher, so after a retry the
            // status seen later comes from the second attempt.
            private String fetch(Profile profile, String url, String data) {
                fetcher = new HttpFetcher();
                fetcher.setUrl(url);
                fetcher.setBody(data);
                if ( profile != null ) {
                    fetcher.setCookieStore(profile.getCookieStore());
                }
                return fetcher.postText();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Profile profile = callbacks.getProfile();
                    String response = fetch(profile, finalUrl, postData);
                    // A 401 whose reason phrase is exactly "Unauthorized" triggers one silent
                    // re-login through SyncApi.fetchMspList. A non-null result counts as success
                    // and the request is sent exactly once more.
                    if ( fetcher.getStatusCode() == 401 && "Unauthorized".equals(fetcher.getReasonPhrase()) ) {
                        if ( SyncApi.fetchMspList(profile) != null ) {
                            // we were able to reauthenticate : execute the request again
                            response = fetch(profile, finalUrl, postData);
                        }
                    }
                    return response;
                }
                catch (Exception e) {
                    // A null return from here is treated by onPostExecute as a network error.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(final String result) {
                if ( activity == null ) return;
                // A status still 401 here means the re-login returned null or the retried request
                // was rejected too, so the page is moved to a new session.
                if ( fetcher.getStatusCode() == 401 && "Unauthorized".equals(fetcher.getReasonPhrase()) ) {
                    // only retry if we couldn't re-authenticate silently
                    retryWithNewSession();
                }
                else if ( result == null ) {
                    // A null result means doInBackground failed or the fetcher returned no text:
                    // the fragment reloads after the error and shows the no-connection state.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if ( activity == null ) return;
                            callbacks.reloadAfterError();
                            callbacks.showNoConnection();
                        }
                    });
                }
                else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ( activity == null ) return;
                            String response = result;
                            if ( response == null ) {
                                response = "";
                            }
                            // For id 5 this builds httpRequestCallBack('5', unescape('...')); the
                            // response is escapeUnicode-encoded inside the single-quoted literal.
                            String js = "httpRequestCallBack('" + id + "', unescape('"
                                + StringUtil.escapeUnicode(response) + "'));";
                            callbacks.runJavascript(js);
                        }
                    });
                }
            }
        };
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread-pool
        // executor lets several page requests run together.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        else {
            fetchTask.execute(new Void[0]);
        }
        return id;
    }

    @JavascriptInterface
    public String getActiveProfiles() {
        ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
        // Gson's default settings write Profile's non-transient fields and leave out null values.
        return new GsonBuilder().create().toJson(profiles);
    }

    /**
     * Sends an HTTP POST request. This method is synchronous.
     *
     * @see #httpRequestPOSTAsync(String, String)
     * 
     * @return the server response as text, or an empty string in case of a network error
     */
    @JavascriptInterface
    public String httpRequestPOST(String requestUrl, String postData) {
        // This one exact path returns an empty string without sending any request.
        if ("/open/errorHandler.asp".equals(requestUrl)) {
            return "";
        }
        String url = requestUrl;
        if (url != null) {
            if (url.startsWith("/")) {
                url = getMAJServer() + url;
            }
            else if (!url.contains("://") && !url.startsWith("http")) {
                url = getMAJServer() +"/"+ url;
            }
        }
        // Runs on the calling bridge thread and blocks the page's script until postText returns.
        // Unlike the async variant, there is no 401 re-login and no retry.
        Profile profile = callbacks.getProfile();
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setUrl(url);
        fetcher.setBody(postData);
        if (profile != null) {
            fetcher.setCookieStore(profile.getCookieStore());
        }
        String result = fetcher.postText();
        // A null result shows the no-connection state on the UI thread and becomes an empty
        // string, so the page never gets null from this method.
        if (result == null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if ( activity == null ) return;
                    callbacks.reloadAfterError();
                    callbacks.showNoConnection();
                }
            });
            result = "";
        }
        return result;
    }
}
