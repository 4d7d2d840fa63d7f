/*
 * Robolectric tests of what the application's onCreate sets up, read through static accessors,
 * default shared preferences and files under the data directory. The first test checks the state
 * left by the start Robolectric performs before the test. The second writes preferences and calls
 * onCreate again to check that the navigation preference is migrated and the geofencing service is
 * started, then stopped when the preference changes.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.util.StorageFiles;

import java.lang.reflect.Field;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobiAuditApplicationTest {

    @Test
    public void startSetsUpTheAppAndItsServicesAnswer() throws Exception {
        MobiAuditApplication app = (MobiAuditApplication) RuntimeEnvironment.getApplication();
        // Identity comparison: getInstance must return the very application object Robolectric
        // created.
        assertTrue(MobiAuditApplication.getInstance() == app);
        String dir = MobiAuditApplication.getDataDirectory();
        assertEquals("Android/data/com.NEWmobiAudit/", dir);
        assertEquals("content://com.NEWmobiAudit.localfiles", MobiAuditApplication.getContentUriBase());

        // the skip scripts are copied out of the assets
        assertEquals(IOUtils.toString(app.getAssets().open("skips/SkipsAndTriggers2Execute_manifest.js"), "UTF-8"),
                StorageFiles.readTextFile(dir + "SkipsAndTriggers2Execute_manifest.js"));
        assertTrue(StorageFiles.fileExists(dir + "SkipsAndTriggers2Execute.js"));

        // a fresh install has no plain profiles file, so its data is taken as encrypted
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("PREF_ENCRYPTED", false));
        assertTrue(app.isEncrypted());
        assertFalse(prefs.getBoolean("PREFERENCE_FIRST_RUN", true));
        assertEquals(app.getTempSurveyId(), prefs.getString("PREF_TEMP_SURVEY_APP_IDENTIFIRE", null));
        // UUID.fromString throws on a malformed value, so this bare call asserts that the id is a
        // UUID.
        UUID.fromString(app.getTempSurveyId());

        assertEquals("OK", LocalizationManager.getInstance().getString("R.string.button_ok"));
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        MobiAuditApplication.bitmapCache.put("logo", bitmap);
        // The bitmap put in the shared cache must come back as the same object, not a copy.
        assertTrue(MobiAuditApplication.bitmapCache.getIfPresent("logo") == bitmap);
        assertNotNull(MobiAuditApplication.thumbnailCache);
        assertNotNull(app.geoBroker);

        assertEquals(1, MobiAuditApplication.getVersionCode());
        assertEquals("1.0", MobiAuditApplication.getVersionName());
        // The user agent must start with the app path followed by version code 1.
        assertTrue(MobiAuditApplication.getUserAgent().startsWith("onyou/MobiAudit/Android/1/"));

        // without Play services the device id is a UUID kept Base64-encoded in the device-id file
        Field cached = BaseApplication.class.getDeclaredField("deviceId");
        // Clears the static deviceId cached in BaseApplication by reflection, so getDeviceId
        // computes and stores the id again instead of returning an earlier value.
        cached.setAccessible(true);
        cached.set(null, null);
        String id = MobiAuditApplication.getDeviceId(app);
        UUID.fromString(id);
        String stored = StorageFiles.readTextFile("Android/data/com.NEWmobiAuditfiles/11cb952d76c3");
        // Decoding the stored Base64 text must give back exactly the id that getDeviceId returned.
        assertEquals(id, new String(Base64.decode(stored, Base64.DEFAULT)));
    }

    @Test
    public void startMigratesTheNavigationPreferenceAndGeofencingFollowsItsPreference() {
        MobiAuditApplication app = (MobiAuditApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the onCreate call below reads these values.
        prefs.edit().putString("pref_survey_navigation", "buttons").putString("pref_oo_geofencing", "on").commit();
        app.onCreate();
        // The old navigation key must be removed, and its value "buttons" turned into pref_swipes
        // false.
        assertFalse(prefs.contains("pref_survey_navigation"));
        assertFalse(prefs.getBoolean("pref_swipes", true));
        assertEquals(GeoFencingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putString("pref_oo_geofencing", "off").commit();
        // The preference is changed after start with no new onCreate, yet the service must stop,
        // so the application reacts to preference changes as they happen.
        assertEquals(GeoFencingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
