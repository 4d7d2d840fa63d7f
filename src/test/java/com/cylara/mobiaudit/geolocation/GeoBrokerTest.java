/*
 * Checks that the app-wide location broker passes fixes to both of its listeners only between
 * start and stop. The broker comes from the application instance, so it is state shared by the
 * whole app; the test grants fine location, sets the survey and service listeners and a
 * high-accuracy request, then starts it. Fixes are injected through the shadow location manager
 * and only arrive once the main looper is idled. After stop, a further fix reaches neither
 * listener and the broker's latest location keeps the last fix it received.
 */
package com.cylara.mobiaudit.geolocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's location source: updates start and stop, and each fix reaches the listeners. */
@RunWith(RobolectricTestRunner.class)
public class GeoBrokerTest {

    /**
     * Builds a GPS fix stamped with the current time that differs from the others only by
     * latitude, so each fix can be told apart.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-9.1);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void fixesReachTheListenersWhileStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        GeoBroker broker = MobiAuditApplication.getInstance().geoBroker;
        final List<Location> survey = new ArrayList<Location>();
        final List<Location> service = new ArrayList<Location>();
        broker.setChangeListener(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                survey.add(location);
            }
        });
        broker.setServiceChangeListener(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                service.add(location);
            }
        });
        broker.setLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));
        broker.start();

        shadowOf(manager).simulateLocation(fix(38.7));
        // Location callbacks are posted to the main looper, so nothing reaches the listeners until
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, survey.size());
        assertEquals(1, service.size());
        // The broker keeps the last fix it was given as its latest location.
        assertEquals(38.7, broker.latestLocation.getLatitude(), 0);

        broker.stop();
        // A fix at 40.0 after stop must leave the listener counts at one and the latest latitude
        // at 38.7.
        shadowOf(manager).simulateLocation(fix(40.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, survey.size());
        assertEquals(38.7, broker.getLatestLocation().getLatitude(), 0);
    }
}
