/*
 * Runs the geofencing service under Robolectric against a seeded audit server and one profile. The
 * test feeds the service a network location fix and checks the notification it posts for the
 * nearby opportunity, including its open and delete intents. It also checks that a dismissed row
 * is not posted again. Permissions and the enabled network provider are set up before the service
 * starts, and the fix is simulated only once the service is running.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;

import auditserver.AuditServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Geofencing: the foreground service follows the location and tells of the nearest open opportunity. */
@RunWith(RobolectricTestRunner.class)
public class GeoFencingServiceTest {

    @Test
    public void aNearOpportunityIsNotifiedRowsWithoutAPointAreSkippedAndADismissalIsKept() throws Exception {
        AuditServer server = AuditServers.start();
        // N1's point can't be read as a map point; N2 lies about 0.7 miles north of the device
        server.seed("{\"instances\": [{\"id\": \"N1\", \"name\": \"Odd\", \"location\": \"Nowhere\", \"Geography\": \"POINT (.5 40.7)\"},"
                + " {\"id\": \"N2\", \"name\": \"Near\", \"location\": \"Quay &amp; 3\", \"Geography\": \"POINT (0.5 40.71)\"}]}");
        Profile profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Starting the service puts it in the foreground with notification id 5465 before any fix
        // arrives.
        GeoFencingService service = Robolectric.buildService(GeoFencingService.class).create().startCommand(0, 1).get();
        assertEquals(5465, shadowOf(service).getLastForegroundNotificationId());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.7);
        fix.setLongitude(0.5);
        fix.setTime(System.currentTimeMillis());
        // Both points share longitude 0.5 and differ by 0.01 degrees of latitude, roughly 1.11 km
        // or 0.69 miles, which is the distance the notification text is checked for below.
        shadowOf(locations).simulateLocation(fix);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // The opportunity notification, id 12352, appears some time after the fix is handled, so
        // the test polls until it exists.
        Ui.waitFor(() -> notifications.getNotification(12352) != null);

        Notification near = notifications.getNotification(12352);
        String text = near.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The seed writes the location with an escaped ampersand, and the text starts with the
        // decoded form.
        assertTrue(text, text.startsWith("Quay & 3"));
        assertTrue(text, text.contains(" 0.69 "));
        Intent open = shadowOf(near.contentIntent).getSavedIntent();
        assertEquals(MobiAudit.class.getName(), open.getComponent().getClassName());
        assertEquals(40.71, open.getDoubleExtra("com.NEWmobiAudit.EXTRAKEY_GEO_LAT123", 0), 1e-9);
        assertTrue(open.getBooleanExtra("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", false));

        // the user swipes the notification away: the same row isn't shown again
        assertFalse(GeoFencingService.notificationDeleted);
        // Sending the delete intent is what the system does on a swipe, and cancel removes the
        // posted notification as the swipe would; idling delivers the broadcast before the flag is
        // read.
        near.deleteIntent.send();
        manager.cancel(12352);
        Ui.idle();
        // notificationDeleted is static, so its value outlives this service instance and carries
        // into any later test in the same process.
        assertTrue(GeoFencingService.notificationDeleted);
        service.onProfileChanged(profile);
        assertNull(notifications.getNotification(12352));
        server.stop();
        // A system property is process-wide, so it is cleared to keep it out of later tests.
        System.clearProperty("mobiaudit.hosts");
    }
}
