package com.cylara.mobiaudit.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.testsupport.AuditServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Geo tracking: a foreground service that keeps the profile's locations, at most one every 9 minutes. */
@RunWith(RobolectricTestRunner.class)
public class GeoTrackingServiceTest {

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
        MobiAuditApplication.getInstance().geoBroker.latestLocation = location(47.1);

        ServiceController<GeoTrackingService> service = Robolectric.buildService(GeoTrackingService.class).create().startCommand(0, 1);
        assertEquals(5466, shadowOf(service.get()).getLastForegroundNotificationId());
        MobiAuditApplication.getInstance().geoBroker.onLocationChanged(location(47.2));
        MobiAuditApplication.getInstance().geoBroker.onLocationChanged(location(47.3));
        service.destroy();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(profile.getId() + "geoTracking").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT tag, latitude FROM locations ORDER BY rowid", null);
        StringBuilder stored = new StringBuilder();
        while (rows.moveToNext()) {
            stored.append(rows.getString(0)).append(rows.getDouble(1)).append(' ');
        }
        rows.close();
        db.close();
        assertEquals("S47.1 47.2 F47.3 ", stored.toString());
    }
}
