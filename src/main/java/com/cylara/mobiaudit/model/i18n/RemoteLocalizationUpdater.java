/*
 * Keeps remote string tables on the device and pulls new ones from the server. update is throttled
 * to once per two days and guarded against overlap; it starts DownloadTask, whose background step
 * fetches a JSON object mapping localization codes to key/string objects. Each code is stored
 * through saveLocalization as an XML properties file plus an entry in a code list kept in
 * SharedPreferences. On success the main-thread step records the time and reruns
 * LocalizationManager.load so new codes can be chosen, and loadLocalization and
 * getSupportedLocalizations are what LocalizationManager reads back.
 */
package com.cylara.mobiaudit.model.i18n;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.AuditFileStore;
import com.cylara.mobiaudit.util.DateFormatter;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for downloading new localizations from the the server,
 * and also persisting and loading the downloads.
 */
public class RemoteLocalizationUpdater {

    private static RemoteLocalizationUpdater instance;

    /**
     * Codes with a stored file; read lazily from preferences, and replaced as a whole by this
     * class rather than changed in place, so a reader on another thread sees either the old set or
     * the new one.
     */
    private volatile HashSet<String> supportedLocalizations;
    /**
     * Epoch milliseconds of the last successful download; null means none recorded, which disables
     * the throttle and makes the request send a fixed version value.
     */
    private Long lastUpdated;
    /**
     * Set while a download is pending so a second update call returns at once; cleared on the main
     * thread when the task ends.
     */
    private boolean updating;

    private RemoteLocalizationUpdater() { }

    public static RemoteLocalizationUpdater getInstance() {
        if (instance == null) {
            instance = new RemoteLocalizationUpdater();
        }
        return instance;
    }

    /**
     * Normalizes the code the same way LocalizationManager.resolveSelection does, so "PT-BR" is
     * stored and listed as "pt_br" and matches a later lookup. Each JSON value is read as a string
     * into the properties.
     */
    private void saveLocalization(String localization, JSONObject data) throws IOException, JSONException {
        // to canonical form
        localization = localization.trim().toLowerCase(Locale.US).replace("-", "_");
        Properties properties = new Properties();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            properties.setProperty(key, data.getString(key));
        }
        FileOutputStream out = AuditFileStore.openLocalizationWriter(localization);
        properties.storeToXML(out, null);
        out.flush();
        out.close();
        // The set is saved right after the file is written, so a listed code always has a stored
        // file behind it. This runs on a pool thread: a new set replaces the one the main thread reads.
        HashSet<String> updated = new HashSet<String>(getSupportedLocalizations());
        boolean added = updated.add(localization);
        supportedLocalizations = updated;
        saveSupportedLocalizations();
        // A code already in the set means an existing file was overwritten, so the manager must
        // reload if it is showing that code; a new code is picked up by the load that runs after
        // the whole download.
        if (added) {
            Log.d("", "DLM: added " + localization);
        } else {
            Log.d("", "DLM: updated " + localization);
            final String code = localization;
            // the strings in use and their listeners belong to the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LocalizationManager.getInstance().onRemoteUpdated(code);
                }
            });
        }
    }

    /**
     * Stored as one comma-joined string, e.g. "pt,en_us" becomes {"pt", "en_us"}; a missing
     * preference gives an empty set.
     */
    private void loadSupportedLocalizations() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
        String languages = prefs.getString("PREF_KEY_SUPPORTED_REMOTE_LOCALIZATIONS", null);
        if (languages == null) {
            supportedLocalizations = new HashSet<String>();
        } else {
            supportedLocalizations = new HashSet<String>(Arrays.asList(languages.split(",")));
        }
    }

    /**
     * Joins with commas and cuts the trailing one, e.g. {"pt", "es"} becomes "pt,es" in set order;
     * in saveLocalization a code has just been added, so the set is not empty there. commit writes
     * synchronously.
     */
    private void saveSupportedLocalizations() {
        if (supportedLocalizations == null) {
            return;
        }
        StringBuilder stb = new StringBuilder();
        Object[] locales = supportedLocalizations.toArray();
        for (Object plang : locales) {
            stb.append((String) plang);
            stb.append(",");
        }
        String serialized = stb.substring(0, stb.length() - 1);
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext()).edit();
        prefs.putString("PREF_KEY_SUPPORTED_REMOTE_LOCALIZATIONS", serialized).commit();
    }

    /**
     * Skipped while nothing is recorded, so 0 is never stored and loadLastUpdated can read 0 as
     * never.
     */
    private void saveLastUpdated() {
        if (lastUpdated == null) {
            return;
        }
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext()).edit();
        prefs.putLong("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED", lastUpdated).commit();
    }

    /**
     * Reads the file written by saveLocalization. Parse failures are only logged and the possibly
     * empty table is returned instead of null; closing sits in its own try so a parse failure
     * still reaches it.
     */
    public Properties loadLocalization(String localization) {
        FileInputStream in = AuditFileStore.openLocalizationStream(localization);
        Properties properties = new Properties();
        try {
            properties.loadFromXML(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * The first call reads the preference; later calls return the cached set.
     */
    public HashSet<String> getSupportedLocalizations() {
        if (supportedLocalizations == null) {
            loadSupportedLocalizations();
        }
        return supportedLocalizations;
    }

    /**
     * Until this runs, or a download succeeds, lastUpdated stays null and update is not throttled.
     * A stored 0 maps back to null.
     */
    public void loadLastUpdated() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
        Long timestamp = prefs.getLong("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED", 0);
        if (timestamp == 0) {
            lastUpdated = null;
        } else {
            lastUpdated = timestamp;
        }
    }

    @SuppressLint("NewApi")
    public void update() {
        if (updating) {
            Log.d("", "DLM: already working!");
            return;
        }
        updating = true;
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms, two days, which still fits an int. Example: a
        // download 30 hours ago is 108,000,000 ms old, below the limit, so the call ends and
        // clears the flag.
        if (lastUpdated != null && (new Date()).getTime() - lastUpdated < 2 * 24 * 3600 * 1000) {
            Log.d("", "DLM: update is too soon!");
            updating = false;
            return;
        }
        Log.d("", "DLM: starting update task!");
        DownloadTask updater = new DownloadTask();
        // On newer platforms the thread pool executor is requested explicitly so this download
        // runs in parallel with other AsyncTasks instead of waiting in the serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            updater.execute();
        }
    }

    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a background thread. The version parameter tells the server what the device
         * already has: the formatted time of the last success, or a fixed value when none is
         * recorded.
         */
        protected Boolean downloadLocalizations(Void... params) {
            HttpFetcher fetcher = new HttpFetcher();
            String dateStub = "2018-11-14 15:31:00";
            if (lastUpdated != null) {
                fetcher.setUrl("https://portal.example/app/getGlobalization.asp" + "?version=" + StringUtil.urlEncode(DateFormatter.format(new Date(lastUpdated))));
            } else {
                fetcher.setUrl("https://portal.example/app/getGlobalization.asp" + "?version=" + StringUtil.urlEncode(dateStub));
            }

            String res = fetcher.getTextWithRetry();
            // A null result counts as a failed download and leaves lastUpdated unchanged.
            if (res == null) {
                return false;
            }
            Log.d("", "DLM: downloaded successfuly!");
            JSONObject obj = null;
            try {
                obj = new JSONObject(res);
                // Only the "globalization" member is used; invalid JSON or a missing member fails
                // the whole download.
                obj = obj.getJSONObject("globalization");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            // Codes are saved one by one; the first failure stops the loop and reports false, so
            // earlier codes stay stored and listed, but lastUpdated is not advanced and the next
            // update sends the same version again.
            Iterator<String> locales = obj.keys();
            while (locales.hasNext()) {
                String localizationCode = locales.next();
                try {
                    JSONObject localizationProps = obj.getJSONObject(localizationCode);
                    saveLocalization(localizationCode, localizationProps);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * Runs on the main thread. Only success records the time and reselects the localization;
         * the flag is cleared either way so the next update call can retry a failed download.
         */
        protected void onDownloadFinished(Boolean succeeded) {
            if (succeeded) {
                lastUpdated = (new Date()).getTime();
                saveLastUpdated();
                LocalizationManager.getInstance().load();
            }
            updating = false;
            super.onPostExecute(succeeded);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadLocalizations(params);
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            onDownloadFinished(succeeded);
        }
    }
}
