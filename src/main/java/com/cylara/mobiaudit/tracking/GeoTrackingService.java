/*
 * Records device locations for the first active profile into that profile's location store, as a
 * foreground Android service. onCreate loads the profile, opens the store, writes an entry tagged
 * "S" and posts the ongoing notification. onStartCommand sets up the application's geoBroker with
 * a location request and makes this service its listener. onLocationChanged passes at most one
 * update per nine minutes to logLocation, and onDestroy writes an entry tagged "F", closes the
 * store and stops the broker. The fields profile, locationStore, startFlag, stopFlag and
 * lastLogTime are shared by these callbacks, and logLocation writes nothing until both profile and
 * locationStore are set.
 */
package com.cylara.mobiaudit.tracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.database.ProfileFileCleaner;
import com.cylara.mobiaudit.database.LocationStore;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;

import java.util.ArrayList;
import java.util.Date;

public class GeoTrackingService  extends Service implements  LocationSource.OnLocationChangedListener {

    private Profile profile;

    public static void init() {
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("", "GT: SERVICE onLocationChanged! ");
        Date now = new Date();

        // lastLogTime is null on the first call, so the first update is always logged. After that,
        // an update 5 minutes later is dropped, and one 9.5 minutes later is logged and becomes
        // the new reference. The entry written by onCreate does not set lastLogTime.
        if(lastLogTime != null && now.getTime() - lastLogTime.getTime() < 9*60*1000) // 9 minutes interval min
        {
            return;
        }
        lastLogTime = now;

        logLocation(location);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("", "GT:  service start command");
        // profile is null here when onCreate found no usable profile or found tracking stopped,
        // and then no updates are requested.
        if(profile!=null) {
            final MobiAuditApplication app = (MobiAuditApplication) getApplication();
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Updates are requested every five minutes, and no faster than every 30 seconds. The
            // nine-minute gate in onLocationChanged still drops most of them.
            mLocationRequest.setInterval(5*60*1000L);
            mLocationRequest.setFastestInterval(30*1000L);
            mLocationRequest.setSmallestDisplacement(0.0f);
            app.geoBroker.setLocationRequest(mLocationRequest);
            app.geoBroker.setServiceChangeListener(this);
            app.geoBroker.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private LocationStore locationStore;
    private boolean startFlag;
    private boolean stopFlag;

    private Date lastLogTime;

    private void logLocation(Location loc){

        if(profile==null || locationStore==null) {
            android.util.Log.d("", "GT: logLocation: profile or db is null! returning ");
            return;
        }

        // Ordinary entries get an empty tag. Each flag is consumed by the first write after it is
        // set. If both flags are set, the stop check runs second, so "F" wins.
        String tag = "";
        if(startFlag) {
            startFlag = false;
            tag = "S";
        }

        if(stopFlag) {
            stopFlag = false;
            tag = "F";
        }

        locationStore.insertLocation(loc, tag, null);

    }

    private void createNotificationChannel() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel name is the localized tracking message with any "..." removed.
            NotificationChannel channel = new NotificationChannel("MA_GEO_TRACKING", lookupString("message_tracking_location").replace("...",""), importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private String lookupString(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void logCurrentLocation(){
        final MobiAuditApplication app = (MobiAuditApplication) getApplication();
        Location loc = app.geoBroker.getLatestLocation();
        logLocation(loc);
    }

    private void openLocationStore() {
        locationStore = ProfileFileCleaner.openLocationStore(this, profile);
    }


    private void loadProfile() {

        final ProfileManager profileManager = ProfileManager.getInstance();
        ArrayList<Profile> activeProfiles = profileManager.getActiveProfiles();
        // Only the first active profile is tracked. With none, profile stays null and onCreate
        // stops the service.
        if(activeProfiles.size()>0) {
            profile = activeProfiles.get(0);

            // Creates and saves the tracking database password once, before openLocationStore
            // passes this profile to ProfileFileCleaner.
            if(profile.getGeoTrackingDBPassword()==null){
                profile.initGeoTrackingDBPassword();
                profileManager.save();
            }
        }
    }

    @Override
    public void onCreate() {
        Log.d("", "GT: service onCreate!");

        startFlag = true;
        loadProfile();

        if(profile==null) {
            stopSelf();
            return;
        }

        if(profile.isGeoTrackingIsStoped()) {
            // Clearing profile makes onStartCommand skip the broker and makes logLocation refuse
            // to write.
            profile = null;
            stopSelf();
            return;
        }

        openLocationStore();

        if(locationStore==null) {
            stopSelf();
            return;
        }

        // This first write consumes startFlag, so it is the entry tagged "S".
        logCurrentLocation();
        createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MA_GEO_TRACKING")
                .setSmallIcon(R.drawable.stat_geo_tracking) // notification icon
                .setWhen(0L)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(lookupString("message_tracking_location"));

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MobiAudit.class);
        resultIntent.putExtra("com.NEWmobiAudit.EXTRAKEY_GEO_TRACKING", true);

        // Tapping the notification opens MobiAudit with the geo-tracking extra set to true.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        builder.setContentIntent(resultPendingIntent);

        Notification notif = builder.build();
        int notifID = 5466;
        // Posted only after every check above has passed. Early exits call stopSelf without going
        // to the foreground.
        startForeground(notifID, notif);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("", "GT: SERVICE onDestroy!");

        // Set before the final write so that write is tagged "F". It must run before the store is
        // closed below.
        stopFlag = true;
        logCurrentLocation();

        if(locationStore!=null) {
            locationStore.close();
        }

        final MobiAuditApplication app = (MobiAuditApplication) getApplication();
        // The listener is cleared before stopping, so the broker no longer calls back into this
        // destroyed service.
        app.geoBroker.setServiceChangeListener(null);
        app.geoBroker.stop();
        super.onDestroy();
    }
}
