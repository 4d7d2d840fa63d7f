/*
 * Robolectric tests of GeoTrackingService with location permission granted. The service is either
 * built directly or taken from the queue of services the app started once the main screen is up.
 * Locations reach it through the application's geoBroker. stored reads the profile's geoTracking
 * database and lists the tag and latitude of each row in insertion order. A session is expected to
 * leave a start row tagged S, untagged rows in between, and a finish row tagged F.
 */
package com.cylara.mobiaudit.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Geo tracking: a foreground service that keeps the profile's locations, at most one every 9 minutes. */
@RunWith(RobolectricTestRunner.class)
public class GeoTrackingServiceTest {

    /**
     * Only the latitude differs between fixes, so each row can be identified by it. The fix is
     * stamped with the current time.
     */
    private static Location location(double latitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(8.5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void trackingStoresAStartRowTimedRowsAndAFinishRow() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Profile profile = AuditServers.onlyProfile("alice", "secret", "http://127.0.0.1:9", false);
        // The broker's latest location before the service starts supplies the start row, here
        // 47.1.
        MobiAuditApplication.getInstance().geoBroker.latestLocation = location(47.1);

        // startCommand(0, 1) passes no flags and start id 1. The service must then be in the
        // foreground with notification id 5466.
        ServiceController<GeoTrackingService> service = Robolectric.buildService(GeoTrackingService.class).create().startCommand(0, 1);
        assertEquals(5466, shadowOf(service.get()).getLastForegroundNotificationId());
        // The two fixes give the expected "S47.1 47.2 F47.3": 47.2 as an untagged row and 47.3 in
        // the finish row written by destroy.
        MobiAuditApplication.getInstance().geoBroker.onLocationChanged(location(47.2));
        MobiAuditApplication.getInstance().geoBroker.onLocationChanged(location(47.3));
        service.destroy();

        assertEquals("S47.1 47.2 F47.3 ", stored(profile));
    }

    /** The tag and latitude of each row of the profile's location store. */
    private static String stored(Profile profile) {
        // The database file is named with the profile id followed by geoTracking. It is opened
        // read-only so that the check does not change it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(profile.getId() + "geoTracking").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT tag, latitude FROM locations ORDER BY rowid", null);
        StringBuilder stored = new StringBuilder();
        while (rows.moveToNext()) {
            // Each row adds its tag, then the latitude as Java prints a double, then a space, for
            // example "S47.1 ".
            stored.append(rows.getString(0)).append(rows.getDouble(1)).append(' ');
        }
        rows.close();
        db.close();
        return stored.toString();
    }

    /** The tracking service that the app asked to start, built as Android would. */
    private static GeoTrackingService startedTracking() {
        Intent intent;
        do {
            // Skips other services the app started until it reaches the tracking service.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!GeoTrackingService.class.getName().equals(intent.getComponent().getClassName()));
        // Built from the app's own intent, so the service sees the extras the app passed.
        return Robolectric.buildService(GeoTrackingService.class, intent).create().get();
    }

    @Test
    public void theAppStartsTrackingWithThePermissionAndTheServiceStopsWithoutAProfile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Profile profile = AuditServers.onlyProfile("alice", "secret", "http://127.0.0.1:9", false);
        MobiAuditApplication.getInstance().geoBroker.latestLocation = location(47.1);
        // No fix arrives after the main screen starts the service, so the start and finish rows
        // both carry 47.1.
        Ui.startMain();
        GeoTrackingService service = startedTracking();
        assertEquals(5466, shadowOf(service).getLastForegroundNotificationId());
        service.onDestroy();
        assertEquals("S47.1 F47.1 ", stored(profile));

        // Once the profile is removed, the service started by the next main screen must stop
        // itself.
        ProfileManager.getInstance().removeProfile(profile.getId());
        Ui.startMain();
        assertTrue(shadowOf(startedTracking()).isStoppedBySelf());
    }
}
