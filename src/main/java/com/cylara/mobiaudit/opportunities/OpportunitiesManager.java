/*
 * Loads open opportunities for each active profile from that profile's server, keeps them per
 * profile id, and fetches the location logos shown next to them. For each profile, a background
 * task first gets an identity alias (cached on the profile), then posts a dataset request with the
 * current position and parses the JSON reply into rows tagged with that profile. Finished tasks
 * store or drop the profile's rows on the UI thread and notify the single registered listener;
 * rebuildRows then flattens the stored rows into the list returned by getRows. Logos are
 * downloaded to a per-profile disk folder, cut into circles and kept in memory, and a set of
 * pending keys lets only one load per logo run at a time.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.dao.DataSetJSON;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.sync.SyncApi;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OpportunitiesManager {

    protected static final String TAG = "com.cylara.mobiaudit.opportunities.b";
    /**
     * Rows from the last successful load, keyed by profile id. They are written from onPostExecute
     * and read by the getters, so the map is synchronized.
     */
    private Map<String, ArrayList<MailboxRow>> rowsByProfile;
    private OpportunitiesListener listener = null;
    /**
     * Row-loading tasks that have started but not yet finished or been cancelled; hasRunningTasks
     * reports whether any remain.
     */
    private Set<AsyncTask<Profile, Void, ArrayList<MailboxRow>>> runningTasks;
    /**
     * Circle-cropped logos keyed by profile id plus logo path. loadLocationLogo fills it and
     * getCachedDrawable reads it; it is built without a size limit.
     */
    private Cache<String, Drawable> imageCache;
    /**
     * Keys are added and removed from both the UI thread and background threads, so the set is
     * synchronized.
     */
    private Set<String> pendingImages;
    private ProfileManager profiles = ProfileManager.getInstance();
    private ArrayList<MailboxRow> rows = new ArrayList<MailboxRow>();

    private static OpportunitiesManager instance = null;

    /**
     * A separate, lazily created instance with its own state; resetInstance does not clear it.
     */
    private static OpportunitiesManager secondInstance = null;

    private OpportunitiesManager() {
        rowsByProfile = Collections.synchronizedMap(new HashMap<String, ArrayList<MailboxRow>>());
        runningTasks = Collections.synchronizedSet(new HashSet<AsyncTask<Profile, Void, ArrayList<MailboxRow>>>());
        imageCache = CacheBuilder.newBuilder().build();
        pendingImages = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Creation is lazy and unsynchronized. The first call builds the instance, and later calls
     * return it until resetInstance is called.
     */
    public static OpportunitiesManager getInstance() {
        if (instance == null) {
            instance = new OpportunitiesManager();
        }
        return instance;
    }

    public static OpportunitiesManager getSecondInstance() {
        if (secondInstance == null) {
            secondInstance = new OpportunitiesManager();
        }
        return secondInstance;
    }

    /**
     * Only the main instance is dropped. The next getInstance call builds a fresh one with empty
     * rows and caches and no listener.
     */
    public static void resetInstance() {
        OpportunitiesManager.instance = null;
    }

    public Drawable getCachedDrawable(String key) {
        return imageCache.getIfPresent(key);
    }

    public void setListener(OpportunitiesListener listener) {
        this.listener = listener;
    }

    /**
     * Running tasks are cancelled first, so results for an older location cannot arrive after the
     * new loads start. Then one task is started per active profile.
     */
    public void refreshAll(final LatLng location) {
        cancelAllTasks();
        for (Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
            loadProfileRows(profile, location);
        }
    }

    /**
     * Iterates over a copy so removing tasks does not disturb the set. cancel(true) also
     * interrupts the running thread. Because AsyncTask skips onPostExecute for cancelled tasks,
     * rows from the previous successful load stay in rowsByProfile until the new task finishes.
     */
    private void cancelAllTasks() {
        Log.i(TAG, "OM: L Clear All");
        Object[] tasks = runningTasks.toArray();
        for (Object task : tasks) {
            ((AsyncTask<?, ?, ?>) task).cancel(true);
            runningTasks.remove(task);
        }
    }

    @SuppressLint("NewApi")
    public void loadProfileRows(Profile profile, final LatLng location) {
        AsyncTask<Profile, Void, ArrayList<MailboxRow>> task = new AsyncTask<Profile, Void, ArrayList<MailboxRow>>() {

            Profile currentProfile = null;

            // The cancellation checks sit between the alias request, the dataset request and
            // parsing, so a cancelled task stops before doing more network work. Any exception
            // returns null.
            protected ArrayList<MailboxRow> doInBackground(Profile... params) {
                try {
                    currentProfile = params[0];

                    /* Check task cancelation */
                    if (isCancelled())
                        return null;

                    String identityAlias = getIdentityAlias(currentProfile);
                    if (identityAlias == null) return null;

                    /* Check task cancelation */
                    if (isCancelled())
                        return null;

                    String dataSetString = requestDataSet(identityAlias, currentProfile, location);
                    if (dataSetString == null) return null;

                    /* Check task cancelation */
                    if (isCancelled())
                        return null;

                    Gson gson = new Gson();
                    DataSetJSON dataSet = gson.fromJson(dataSetString, DataSetJSON.class);
                    // A dataset with no rows counts the same as an error: null is returned, and
                    // onPostExecute removes the profile's stored rows.
                    if (dataSet == null || dataSet.dataset == null || dataSet.dataset.data == null || dataSet.dataset.data.size() == 0)
                        return null;

                    for (MailboxRow row : dataSet.dataset.data) {
                        row.setProfile(currentProfile);
                    }

                    /* Check task cancelation */
                    if (isCancelled())
                        return null;

                    return dataSet.dataset.data;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Runs on the UI thread. A non-null result replaces the profile's rows and null clears
            // them; either way, the listener is told about the profile.
            protected void onPostExecute(ArrayList<MailboxRow> result) {
                Log.i(TAG, "OM: L Finish" + currentProfile.getUsername() + " L " + location);

                if (result != null) {
                    rowsByProfile.put(currentProfile.getId(), result);
                } else {
                    /* Clean this opportunity cache in case of error */
                    rowsByProfile.remove(currentProfile.getId());
                }

                runningTasks.remove(this);
                notifyProfileChanged(currentProfile);
            }
        };

        Log.i(TAG, "OM: L Start" + profile.getUsername() + " L " + location);

        // From Honeycomb on, plain execute runs tasks one after another, so the thread pool
        // executor is used to load profiles in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profile);
        } else {
            task.execute(profile);
        }
        // Added after starting; cancelAllTasks only reaches tasks that are already in the set.
        runningTasks.add(task);
    }

    private String requestDataSet(String identityAlias, Profile profile, LatLng location) {
        HttpFetcher fetcher = new HttpFetcher();

        // Locale.US keeps the formatting independent of the device locale.
        String url = String.format(Locale.US,
                "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true",
                profile.getUrl(),
                identityAlias
        );

        double body_lat = location.latitude;
        double body_lon = location.longitude;

        int body_maxdistance = 90;
        // Asks for opportunities within a distance of 90 around the given latitude and longitude;
        // all other filter parameters are sent as null.
        String body = String.format(Locale.US,
                "{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"/Apps/SM/Users/MystShopperGetOpenOppsV2\"},\"parameters\":[{\"name\":\"SecurityObjectUserID\",\"value\":null},{\"name\":\"Distance\",\"value\":\"%d\"},{\"name\":\"ShopperLocationLatitude\",\"value\":\"%s\"},{\"name\":\"ShopperLocationLongitude\",\"value\":\"%s\"},{\"name\":\"CountryCode\",\"value\":null},{\"name\":\"PostalCode\",\"value\":null},{\"name\":\"State_Region\",\"value\":null},{\"name\":\"City\",\"value\":null},{\"name\":\"ProtoSurveyOrClientID\",\"value\":null},{\"name\":\"AllowedOpportunitiesProtoSurveyIDs\",\"value\":null},{\"name\":\"AllowedOpportunitiesSurveyInstanceIDs\",\"value\":null},{\"name\":\"MiscSettings\",\"value\":null}]}"
                , body_maxdistance, body_lat, body_lon);

        Log.i(TAG, String.format(Locale.US, "OM: request for %s,%s", body_lat, body_lon));

        try {
            // The JSON is URL-encoded in ISO-8859-1 and sent as the form field post. If the
            // encoding is rejected, the body stays the raw JSON.
            body = "post=" + URLEncoder.encode(body, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        fetcher.setUrl(url);
        fetcher.setBody(body);
        return fetcher.postTextWithRetry();
    }

    /**
     * Here it is called on the task's background thread. A cached alias is returned without a
     * request. Otherwise the URL-encoded username and password are posted to the proxy, and a
     * non-empty answer is stored on the profile for later calls.
     */
    public String getIdentityAlias(Profile profile) {
        // check the cache first
        String cachedAlias = profile.getCachedIdentityAlias();
        if (cachedAlias != null)
            return cachedAlias;

        // really fetch from server
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setUrl(String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getidalias",
                profile.getUrl()));
        fetcher.setBody(String.format(Locale.US, "login=%s&password=%s",
                StringUtil.urlEncode(profile.getUsername()),
                StringUtil.urlEncode(profile.getPassword())
        ));

        String identityAlias = fetcher.postTextWithRetry();
        if (!"".equals(identityAlias)) {
            // add to cache
            profile.setCachedIdentityAlias(identityAlias);
        }

        return identityAlias;
    }

    public void loadLocationLogo(MailboxRow row) {
        final String profileId = row.getProfileId();
        final String locationLogo = row.getLocationLogo();
        if (locationLogo == null) return;

        // key identifies the logo in memory and in pendingImages. The file name uses an MD5 of the
        // path so any logo path becomes a valid file name, and getLocationLogoDrawable builds the
        // same name to find the file.
        final String key = profileId + locationLogo;
        final String fileName = profileId + StringUtil.md5(locationLogo);

        // Prevents a second task for a logo whose load is still running, e.g. when the list
        // redraws cells several times before the first load ends.
        if (pendingImages.contains(key)) {
            // already running on this item
            return;
        }

        pendingImages.add(key);

        new AsyncTask<Void, Void, Boolean>() {

            protected Boolean doInBackground(Void... params) {
                Profile profile = profiles.getProfileById(profileId);

                final String url;
                // Absolute http or https paths are used as given; other paths are taken relative
                // to the profile's server URL.
                if (locationLogo.startsWith("http://") || locationLogo.startsWith("https://")) {
                    url = locationLogo;
                } else {
                    url = profile.getUrl() + locationLogo;
                }

                String localFilename = MobiAuditApplication.getDataDirectory() + profileId + "/imageCache/" + fileName;
                // A copy already on disk is used without downloading; otherwise the file is
                // downloaded and then read again from disk.
                Bitmap bitmap = AttachmentStore.getInstance().loadScaledBitmap(localFilename, 160, 160);

                if (bitmap == null) {
                    // if ok, save to disk
                    if (SyncApi.getThumbnailRequest(profile, url).downloadZipWithRetry(localFilename)) {
                        bitmap = AttachmentStore.getInstance().loadScaledBitmap(localFilename, 160, 160);
                    } else {
                        Log.e("", "OM: Error getting image from: " + url);
                        return false;
                    }
                }

                if (bitmap == null) {
                    Log.e("", "OM: Error loading image from: " + url);
                    return false;
                }

                Bitmap circleBitmap = toCircleBitmap(bitmap);

                BitmapDrawable drawable = new BitmapDrawable(MobiAuditApplication.getAppContext().getResources(), circleBitmap);
                imageCache.put(key, drawable);
                pendingImages.remove(key);

                return true;
            }

            // Runs on the UI thread and reports success or failure to whichever listener is set at
            // that moment. With no listener set, a loaded logo is only kept in the cache.
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.onImageLoaded(key, result);
                }
            }

        }.execute();
    }

    /**
     * Scales the image so its longer side is 160 and centers it, then keeps only the pixels inside
     * a 160-pixel circle. For example, a 320x160 bitmap gives sf 2, w 160 and h 80, so it is drawn
     * at (0,40)-(160,120).
     */
    private Bitmap toCircleBitmap(Bitmap bitmap) {
        int size = 160;
        Bitmap output = Bitmap.createBitmap(size,
                size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        Rect imageRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // resample
        double sf = Math.max(bitmap.getWidth(), bitmap.getHeight()) / (double) size;
        int h = (int) (bitmap.getHeight() / sf);
        int w = (int) (bitmap.getWidth() / sf);
        int ofy = size - h;
        int ofx = size - w;
        int x = ofx > 0 ? ofx / 2 : 0;
        int y = ofy > 0 ? ofy / 2 : 0;
        Rect dst = new Rect(x, y, x + w, y + h);

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // The canvas starts fully transparent. The white circle then marks where SRC_IN lets the
        // bitmap's pixels through, leaving the corners transparent.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, imageRect, dst, paint);

        return output;
    }

    /**
     * Reads the file saved by loadLocationLogo, checking the application's bitmap cache (keyed by
     * file path) first; null means the file is not on disk yet. The drawable holds the scaled file
     * bitmap, not the circle version kept in imageCache.
     */
    public Drawable getLocationLogoDrawable(MailboxRow row) {
        String profileId = row.getProfileId();
        String localFilename = String.format(Locale.US, "%s%s/imageCache/%s%s",
                MobiAuditApplication.getDataDirectory(),
                profileId,
                profileId,
                StringUtil.md5(row.getLocationLogo())
        );

        Bitmap bitmap = MobiAuditApplication.bitmapCache.getIfPresent(localFilename);
        if (bitmap == null) {
            bitmap = AttachmentStore.getInstance().loadScaledBitmap(localFilename, 160, 160);
            if (bitmap == null) {
                return null;
            }
            MobiAuditApplication.bitmapCache.put(localFilename, bitmap);
        }

        return new BitmapDrawable(MobiAuditApplication.getAppContext().getResources(), bitmap);
    }

    private void notifyProfileChanged(Profile changedProfile) {
        if (listener != null) {
            listener.onProfileChanged(changedProfile);
        }
    }

    public void removeProfileRows(String profileId) {
        rowsByProfile.remove(profileId);

        if (listener != null) {
            // After the profile's rows are dropped, the listener receives the profile id through
            // onMessage.
            listener.onMessage(profileId);
        }
    }

    public ArrayList<MailboxRow> getRowsForProfile(String profileId) {
        return rowsByProfile.get(profileId);
    }

    public boolean hasRunningTasks() {
        return runningTasks.size() > 0;
    }

    /**
     * Follows the order of the active profiles and leaves out rows stored for profiles that are no
     * longer active. The profile list is cloned, so the loop is not affected if the original
     * changes meanwhile.
     */
    public ArrayList<MailboxRow> getAllRows() {
        ArrayList<MailboxRow> allRows = new ArrayList<MailboxRow>();
        ArrayList<Profile> profileClone = (ArrayList<Profile>) profiles.getActiveProfiles().clone();

        for (Profile profile : profileClone) {
            ArrayList<MailboxRow> rows = rowsByProfile.get(profile.getId());
            if (rows != null && rows.size() > 0) {
                allRows.addAll(rows);
            }
        }
        return allRows;
    }

    public ArrayList<MailboxRow> getRows() {
        return rows;
    }

    public void setRows(ArrayList<MailboxRow> rows) {
        this.rows = rows;
    }

    /**
     * Unlike getAllRows, this takes every stored profile in map order, active or not, and replaces
     * the rows field with a new list rather than filling the old one.
     */
    public void rebuildRows() {
        rows = new ArrayList<MailboxRow>();

        for (String key : rowsByProfile.keySet()) {
            ArrayList<MailboxRow> profileRows = rowsByProfile.get(key);
            rows.addAll(profileRows);
        }
    }

    /*
     * Interface for listening to notifications
     */
    public interface OpportunitiesListener {
        public void onProfileChanged(Profile profile);

        public void onMessage(String message);

        public void onImageLoaded(String key, Boolean success);
    }
}
