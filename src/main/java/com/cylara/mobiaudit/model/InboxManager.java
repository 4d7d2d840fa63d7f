/*
 * Keeps each profile's survey inbox and its geolocation lists in memory, keyed by profile id, and
 * moves them to and from the JSON stored through AuditFileStore. A load begins once, either on a
 * pool thread through initialize or on the caller's thread through ensureLoaded, and the shared
 * started flag stops the other one from running again. reloadInbox re-reads one profile in the
 * background. saveInbox writes an inbox back only after a load has begun. Each load path then
 * notifies StateNotifier so that listeners can read the maps.
 */
package com.cylara.mobiaudit.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;
import com.cylara.mobiaudit.util.DateTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Central manager for survey inboxes.
 */
public final class InboxManager {

    /**
     * Created lazily by getInstance; resetInstance drops it, so the next call builds a manager
     * with empty maps and started set to false.
     */
    private static InboxManager INSTANCE = null;

    private static final String LOG_TAG = "com.cylara.mobiaudit.model.d";

    // Maps from Profile id to Inbox; synchronized, as the load fills them on a pool thread
    public Map<String, Inbox> inboxes = Collections.synchronizedMap(new HashMap<String, Inbox>());
    /**
     * Profile id, then section or master id, then that section's locations; only the outer map is
     * wrapped as synchronized, and the per-profile maps are plain HashMaps.
     */
    public Map<String, HashMap<String, ArrayList<GeoLocation>>> geoLocations = Collections.synchronizedMap(new HashMap<String, HashMap<String, ArrayList<GeoLocation>>>());
    /**
     * True from the start of the asynchronous load until onPostExecute runs on the main thread.
     */
    public boolean loading = false;
    /**
     * Set once any load has begun, and never cleared here; it gates initialize, ensureLoaded and
     * saveInbox.
     */
    public boolean started = false;
    /**
     * Set by initialize; reloadInbox and the end of the async load call into it, so initialize
     * must run before reloadInbox.
     */
    MobiAudit mobiAudit;

    private InboxManager() {
    }

    @SuppressLint("NewApi")
    private void loadInboxesAsync() {
        // Cleared first so that profiles which are no longer active keep no inbox or geolocations
        // from an earlier load.
        inboxes.clear();
        geoLocations.clear();
        Log.i(LOG_TAG, "IM Loading Started!");
        loading = true;
        AsyncTask<Void, Void, Void> fileReadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a pool thread and writes into the synchronized maps that UI-thread
                // callers also read.
                ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
                for (Profile profile : profiles) {
                    loadInbox(profile);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                loading = false;
                Log.i(LOG_TAG, "IM Loaded!");
                StateNotifier.getInstance().notifyStateChanged();
                if (mobiAudit != null) {
                    StartSurveyCommand startSurveyCommand = SyncManager.getInstance().getStartSurveyCommand();
                    // With no pending start-survey command the sync runs; a command can suppress
                    // it through isRunSync.
                    final boolean runSync = startSurveyCommand != null ? startSurveyCommand.isRunSync() : true;
                    if (runSync)
                        mobiAudit.autoSync(false);
                }
            }
        };

        // On API 11 and later the pool executor is named explicitly, so this load does not queue
        // behind other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            //noinspection unchecked
            fileReadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            fileReadTask.execute();
    }

    /**
     * Reads the profile's stored JSON, parses it into an InboxFile, links each survey to the
     * profile, and stores the inbox and geolocations under the profile id. Null or empty data
     * gives a fresh empty Inbox. Read failures are rethrown wrapped in
     * InboxManagerFileReadException.
     */
    private void loadInbox(Profile profile) {

        String profileId = profile.getId();
        GsonBuilder gsonBuilder = new GsonBuilder();
        InboxFile inboxFile = null;

        String jsonData;
        try {
            jsonData = AuditFileStore.readData(profileId);
        } catch (Exception e) {
            throw new InboxManagerFileReadException(e);
        }

        if (jsonData != null && !jsonData.equals("")) {
            // Date fields are parsed through DateTypeAdapter rather than Gson's default date
            // handling.
            gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
            Gson g = gsonBuilder.create();
            inboxFile = g.fromJson(jsonData, InboxFile.class);

            Inbox inbox = inboxFile.getInboxJSONLocal();

            // Each survey gets a back-link to its profile; removeSurveys uses it to find the
            // owning inbox.
            for (Survey survey : inbox.getSurveys())
                survey.setProfile(profile);

            inboxes.put(profileId, (inbox != null) ? inbox : new Inbox());
            // When the file holds no geolocations, any entry already in the map for this profile
            // is left as it is.
            if (inboxFile.getGeoLocations() != null) {
                geoLocations.put(profileId, inboxFile.getGeoLocations());
            }
        } else {
            inboxes.put(profileId, new Inbox());
        }

    }

    /**
     * Runs synchronously on the caller's thread and, unlike the async path, does not clear the
     * maps first.
     */
    private void loadAllInboxes() {
        ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();

        for (Profile profile : profiles) {
            loadInbox(profile);
        }
        StateNotifier.getInstance().notifyStateChanged();
    }

    public static InboxManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new InboxManager();

        return INSTANCE;
    }

    public static void resetInstance() {
        INSTANCE = null;
    }

    /**
     * Returns null for a profile that was never loaded or has been removed.
     */
    public Inbox getInbox(String profileId) {
        return inboxes.get(profileId);
    }


    /**
     * The map for the profile is created and stored if it is missing. A missing list comes back as
     * a new empty list that is not stored, so adding to it has no lasting effect; use
     * putGeoLocations to keep a list.
     */
    public ArrayList<GeoLocation> getGeoLocations(String profileId, String masterId) {
        HashMap<String, ArrayList<GeoLocation>> map = getOrCreateGeoMap(profileId);
        ArrayList<GeoLocation> list = map.get(masterId);
        if (list == null) {
            list = new ArrayList<GeoLocation>();
        }
        return list;
    }

    /**
     * The MobiAudit reference is replaced on every call, but the load starts only on the first
     * call.
     */
    public void initialize(MobiAudit mobiAudit) {
        this.mobiAudit = mobiAudit;
        if (!started) {
            loadInboxesAsync();
            started = true;
        }
    }

    /**
     * Only the inbox is dropped; the profile's geolocations stay in geoLocations.
     */
    public void removeInbox(Profile inactiveProfile) {
        inboxes.remove(inactiveProfile.getId());
        StateNotifier.getInstance().notifyStateChanged();
    }

    public void putGeoLocations(String profileId, String section, ArrayList<GeoLocation> geoLocationsList) {
        getOrCreateGeoMap(profileId).put(section, geoLocationsList);
    }

    /**
     * Every survey's profile must have an inbox here, because getInbox returns null for unknown
     * ids.
     */
    public void removeSurveys(ArrayList<Survey> surveysToDelete) {
        for (Survey survey : surveysToDelete) {
            Inbox currentInbox = getInbox(survey.getProfile().getId());
            currentInbox.removeSurvey(survey);
        }
    }

    /**
     * The new map is registered before it is returned, so changes made through the returned
     * reference are what saveInbox later writes.
     */
    public HashMap<String, ArrayList<GeoLocation>> getOrCreateGeoMap(String profileId) {
        HashMap<String, ArrayList<GeoLocation>> map = geoLocations.get(profileId);
        if (map == null) {
            map = new HashMap<String, ArrayList<GeoLocation>>();
            geoLocations.put(profileId, map);
        }
        return map;
    }

    /**
     * Once initialize has started the async load, this does nothing, even while that load is still
     * running.
     */
    public void ensureLoaded() {
        if (!started) {
            loadAllInboxes();
            started = true;
        }
    }

    /**
     * Turns on the loading indicator, re-reads one profile on a pool thread, then turns the
     * indicator off, notifies state and calls autoSync(true).
     */
    @SuppressLint("NewApi")
    public void reloadInbox(final Profile profile) {
        mobiAudit.setInboxLoadingOn();
        AsyncTask<Void, Void, Void> fileReadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                loadInbox(profile);
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                mobiAudit.setInboxLoadingOff();
                StateNotifier.getInstance().notifyStateChanged();
                mobiAudit.autoSync(true);
                super.onPostExecute(aVoid);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            //noinspection unchecked
            fileReadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            fileReadTask.execute();
    }

    /**
     * Goes through getOrCreateGeoMap, so removing from an unknown profile leaves an empty map
     * registered for it.
     */
    public void removeGeoLocations(String profileId, String masterId) {
        HashMap<String, ArrayList<GeoLocation>> map = getOrCreateGeoMap(profileId);
        map.remove(masterId);
    }

    /**
     * Any existing inbox under the same id is replaced by an empty one.
     */
    public void addInbox(Profile profile) {
        inboxes.put(profile.getId(), new Inbox());
    }

    /**
     * Synchronized, so two saves cannot interleave their writes. The inbox and the profile's geo
     * map (created empty if absent) are written as JSON under the same key that loadInbox reads.
     * Nothing is written before a load has begun or when the profile has no inbox.
     */
    public synchronized void saveInbox(String profileId) {
        if (!started) {
            return;
        }
        Inbox inbox = getInbox(profileId);
        if (inbox == null) {
            return;
        }
        InboxFile inboxFile = new InboxFile();
        inboxFile.setInboxJSONLocal(inbox);

        if (geoLocations != null) {
            inboxFile.setGeoLocations(getOrCreateGeoMap(profileId));
        }

        String json = new Gson().toJson(inboxFile);

        AuditFileStore.writeData(profileId, json);

    }
}
