/*
 * Exercises the opportunities feature against a local AuditServer whose seed adds a second open
 * opportunity, O2, close to O1. OpportunitiesManager loads rows for a point and reports back
 * through a listener; the list, the map, the summary web page and ApplyActivity are then driven
 * through Robolectric. Each test starts a fresh server, sets up a single profile for alice and
 * resets the OpportunitiesManager singleton. The load helper waits for the listener's
 * profile-changed event before any rows are read. Tests that stop the server midway start it again
 * so that the @After method has a running server to stop.
 */
package com.cylara.mobiaudit.opportunities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.geofencing.ApplyActivityBackCheckJSStuff;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import auditserver.AuditServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Open opportunities of the stand-in server: the store, the list, the map, the summary and the apply pages. */
@RunWith(RobolectricTestRunner.class)
public class OpportunitiesTest {

    /** The seed's open opportunity O1 is here; O2 is a few hundred metres away. */
    private static final LatLng HARBOUR = new LatLng(40.7, -73.5);

    /**
     * Tests that stop and restart the server reassign this field, so stopServer always stops the
     * one currently running.
     */
    private AuditServer server;
    private Profile profile;
    /**
     * Listener callbacks are recorded as strings such as changed <id>, message <id> and image
     * <key> <ok>, and the tests look for these strings.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        server = AuditServers.start();
        // O2's Geography is a WKT point with longitude first, so O2 sits at latitude 40.701,
        // longitude -73.502. That is about 0.001 degrees north and 0.002 degrees west of HARBOUR,
        // roughly 200 m away.
        server.seed("{\"instances\": [{\"id\": \"O2\", \"name\": \"Pier visit\", \"location\": \"Pier 5\", \"protoid\": \"P1\","
                + " \"Geography\": \"POINT (-73.502 40.701)\", \"LocationLogo\": \"/logos/store.png\", \"PayRate\": \"15\"}]}");
        profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);
        // Drops the rows and listener left by earlier tests.
        OpportunitiesManager.resetInstance();
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("mobiaudit.hosts");
        server.stop();
    }

    /** Loads the rows near the point into the shared store, as the map does. */
    private OpportunitiesManager load(LatLng point) throws Exception {
        final OpportunitiesManager store = OpportunitiesManager.getInstance();
        // Each callback appends to events, and the list is cleared just before refreshAll, so only
        // this load's events count.
        store.setListener(new OpportunitiesManager.OpportunitiesListener() {
            public void onProfileChanged(Profile changed) {
                events.add("changed " + changed.getId());
            }

            public void onMessage(String message) {
                events.add("message " + message);
            }

            public void onImageLoaded(String key, Boolean ok) {
                events.add("image " + key + " " + ok);
            }
        });
        events.clear();
        store.refreshAll(point);
        // refreshAll finishes later rather than at once; the changed event for this profile marks
        // that its rows are now in the store.
        Ui.waitFor(() -> events.contains("changed " + profile.getId()));
        return store;
    }

    /**
     * Finds a row by survey instance id among all profiles' rows, or returns null if there is
     * none.
     */
    private MailboxRow row(String id) {
        for (MailboxRow row : OpportunitiesManager.getInstance().getAllRows()) {
            if (id.equals(row.getSurveyInstanceId())) {
                return row;
            }
        }
        return null;
    }

    private static Fragment current(MobiAudit main) {
        // Runs pending main-looper work so that fragment transactions are done before the content
        // frame is read.
        Ui.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void opportunitiesNearAPointAreKeptPerProfileWithTheirLogosDownloaded() throws Exception {
        OpportunitiesManager store = load(HARBOUR);
        // Loading also caches the profile's identity alias, taken from the server.
        assertEquals("ALIAS-ALICE", profile.getCachedIdentityAlias());
        ArrayList<MailboxRow> rows = store.getRowsForProfile(profile.getId());
        // O1 comes first and O2 second, and each row points to the same Profile object as alice.
        assertEquals("O1", rows.get(0).getSurveyInstanceId());
        assertEquals("O2", rows.get(1).getSurveyInstanceId());
        assertSame(profile, rows.get(1).getProfile());
        assertEquals(40.701, rows.get(1).getLatLng().latitude, 1e-9);

        // Logo cache keys are the profile id followed by the logo path.
        String key = profile.getId() + "/logos/store.png";
        // Before loadLocationLogo nothing is cached, so no drawable is returned. The image event
        // with true marks the end of the download, after which the drawable can be found under the
        // key.
        assertNull(store.getLocationLogoDrawable(rows.get(1)));
        store.loadLocationLogo(rows.get(1));
        Ui.waitFor(() -> events.contains("image " + key + " true"));
        assertNotNull(store.getCachedDrawable(key));
        assertNotNull(store.getLocationLogoDrawable(rows.get(1)));
    }

    @Test
    public void theListShowsRowsThatOpenTheirSummaryFromWhichTheApplySucceeds() throws Exception {
        MobiAudit main = Ui.startMain();
        // The loaded rows are rebuilt before the list screen opens, and the list then shows both
        // O1 and O2.
        load(HARBOUR).rebuildRows();
        main.openOpportunities();
        assertTrue(current(main) instanceof OpportunitiesFragment);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View cell = list.getAdapter().getView(1, null, list);
        assertEquals("Pier visit", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        String distance = ((TextView) cell.findViewById(R.id.distance)).getText().toString();
        // HARBOUR to O2 is about 200 m, roughly 0.12 miles. So the text ends in 0.1 and a digit,
        // with a dot or a comma as the decimal sign depending on the locale, followed by the
        // localized short unit for miles.
        assertTrue(distance, distance.matches(".* 0[.,]1\\d " + LocalizationManager.getInstance().getString("ma_miles_short")));

        // Tapping the row opens its detail screen, whose Apply button starts ApplyActivity for a
        // result, with the instance and profile ids as extras.
        cell.performClick();
        assertTrue(current(main) instanceof OpportunityDetailFragment);
        main.findViewById(R.id.buttonApply).performClick();
        ShadowActivity.IntentForResult apply = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ApplyActivity.class.getName(), apply.intent.getComponent().getClassName());
        assertEquals("O2", apply.intent.getStringExtra("EXTRAKEY_INSTANCE_ID"));
        assertEquals(profile.getId(), apply.intent.getStringExtra("EXTRAKEY_PROFILE_ID"));

        // Feeds a successful result back to the main activity; the O2 row is then marked applied
        // and the success toast is shown.
        shadowOf(main).receiveResult(apply.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRAKEY_SUCCESS", true));
        assertTrue(row("O2").getApplyed());
        assertEquals(LocalizationManager.getInstance().getString("R.string.oppo_apply_success_toast"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anApplySuccessReachingTheListAfterARestartShowsTheToast() throws Exception {
        MobiAudit main = Ui.startMain();
        main.openOpportunities();
        // With pendingRow cleared, as after a restart, a successful result delivered straight to
        // the list screen must still show the toast.
        OpportunitiesFragment.pendingRow = null;
        current(main).onActivityResult(34449, Activity.RESULT_OK, new Intent().putExtra("EXTRAKEY_SUCCESS", true));
        assertEquals(LocalizationManager.getInstance().getString("R.string.oppo_apply_success_toast"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMapGroupsNearRowsUnderOneMarkerWhoseTapOpensTheirListAndBackShowsOneMap() throws Exception {
        // An intent carrying the back-from-geofencing flag and HARBOUR's coordinates makes
        // MobiAudit open on the map centred there.
        Intent fromNotification = new Intent(Intent.ACTION_MAIN)
                .putExtra("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true)
                .putExtra("com.NEWmobiAudit.EXTRAKEY_GEO_LAT123", HARBOUR.latitude)
                .putExtra("com.NEWmobiAudit.EXTRAKEY_GEO_LON432", HARBOUR.longitude);
        LocaleSettings.getInstance().setOffice(LocaleSettings.getInstance().getOffices().get(0));
        MobiAudit main = Robolectric.buildActivity(MobiAudit.class, fromNotification).setup().get();
        OpportunitiesMapFragment mapScreen = (OpportunitiesMapFragment) current(main);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapScreen.getChildFragmentManager().findFragmentById(R.id.map_container))
                .getMapAsync(m -> map[0] = m);
        // The single marker appears once the map is ready and the rows are loaded; at the starting
        // zoom of 14, O1 and O2 share that one marker.
        Ui.waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);
        assertEquals(14f, map[0].getCameraPosition().zoom, 0f);
        assertEquals(HARBOUR, map[0].getCameraPosition().target);

        // At zoom 9 no markers are drawn and the zoom-in control is visible. Back at zoom 14 the
        // group marker returns and the control is hidden.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(HARBOUR, 9));
        Ui.idle();
        assertTrue(map[0].getMarkers().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.zoomin).getVisibility());
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(HARBOUR, 14));
        Ui.waitFor(() -> map[0].getMarkers().size() == 1);
        assertEquals(View.GONE, main.findViewById(R.id.zoomin).getVisibility());
        Marker group = map[0].getMarkers().get(0);
        // The group marker sits at the mean latitude of O1 (40.7) and O2 (40.701), which is
        // 40.7005.
        assertEquals(40.7005, group.getPosition().latitude, 1e-6);
        // Tapping the group marker opens a list holding just its two rows.
        map[0].clickMarker(group);
        assertTrue(current(main) instanceof OpportunitiesFragment);
        assertEquals(2, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());

        // Back returns to the same map fragment, and its child fragment manager still holds only
        // one fragment, not a second map.
        main.onBackPressed();
        assertSame(mapScreen, current(main));
        assertEquals(1, mapScreen.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void theSummaryComesFromTheServerAndIsKeptForTheSameOpportunity() throws Exception {
        MobiAudit main = Ui.startMain();
        load(HARBOUR);
        // Opening O1 loads the local summary.html page, and its OppsSummary bridge gets the
        // summary text from the server.
        main.openMailboxRow(row("O1"));
        Ui.idle();
        WebView page = (WebView) main.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/wwwOpps/summary.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("<div>Open visit - Harbour 2: incomplete, 0 fields</div>", summary(page));

        // With the server stopped, the same summary still comes back, so it is kept for this
        // opportunity. The server is then started again for the @After stop.
        server.stop();
        assertEquals("<div>Open visit - Harbour 2: incomplete, 0 fields</div>", summary(page));
        server = AuditServers.start();
    }

    /** Asks the page's bridge for the summary and returns it once the page is told it is ready. */
    private static String summary(WebView page) throws Exception {
        // Resets the last loaded URL, so the wait below can only match a showSummary call made
        // after this request.
        page.loadUrl("about:blank");
        OppsSummaryJSStaff bridge = (OppsSummaryJSStaff) shadowOf(page).getJavascriptInterface("OppsSummary");
        // The result is not ready at once: the bridge loads javascript:showSummary() into the page
        // once the summary string is available.
        bridge.getSummaryXML();
        Ui.waitFor(() -> "javascript:showSummary()".equals(shadowOf(page).getLastLoadedUrl()));
        return bridge.getTheSummaryString();
    }

    @Test
    public void aSummaryThatFailedToDownloadIsDownloadedOnTheNextRequest() throws Exception {
        MobiAudit main = Ui.startMain();
        load(HARBOUR);
        main.openMailboxRow(row("O1"));
        WebView page = (WebView) current(main).getView().findViewById(R.id.webView1);
        // The server is stopped before the first request, so the fetch fails and the summary is
        // null. Restarting on the same port from the seed directory lets the next request download
        // it, which shows the failure is not kept.
        server.stop();
        assertNull(summary(page));
        server = AuditServer.start(server.port(), new File("stubs/auditserver/seed"));
        assertEquals("<div>Open visit - Harbour 2: incomplete, 0 fields</div>", summary(page));
    }

    private ApplyActivity startApply(Intent intent) throws Exception {
        // Starts ApplyActivity for O1 and alice, adding any special-page extras from the given
        // intent. It then waits until the screen has loaded a page or is already finishing.
        ActivityController<ApplyActivity> controller = Robolectric.buildActivity(ApplyActivity.class,
                intent.putExtra("EXTRAKEY_INSTANCE_ID", "O1").putExtra("EXTRAKEY_PROFILE_ID", profile.getId()));
        ApplyActivity apply = controller.setup().get();
        WebView page = (WebView) apply.findViewById(R.id.webView1);
        Ui.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null || apply.isFinishing());
        return apply;
    }

    @Test
    public void applyAndTheSpecialPagesLoadWithTheAliasAndTheirBridgesEndTheScreen() throws Exception {
        ApplyActivity apply = startApply(new Intent());
        WebView page = (WebView) apply.findViewById(R.id.webView1);
        // The apply URL carries the instance id and the cached identity alias.
        assertEquals(server.url() + "/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=O1&IdentityAlias=ALIAS-ALICE",
                shadowOf(page).getLastLoadedUrl());
        ((ApplyActivityJSStuff) shadowOf(page).getJavascriptInterface("MobiAuditApply")).applySuccess();
        // Calling applySuccess from the page finishes the activity with RESULT_OK and
        // EXTRAKEY_SUCCESS set to true.
        Ui.idle();
        assertTrue(apply.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
        assertTrue(shadowOf(apply).getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", false));

        // With the special-page extras and the type SELF_ASSIGN, a document URL is loaded instead.
        // Its client and location ids are URL-encoded: C 1 becomes C%201, and L&amp;1 is
        // HTML-unescaped to L&1 before encoding, giving L%261.
        ApplyActivity backCheck = startApply(new Intent().putExtra("EXTRA_KET_SPECIAL_PAGE", true)
                .putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", "SELF_ASSIGN")
                .putExtra("EXTRA_KET_CLIENT_ID", "C 1").putExtra("EXTRA_KET_LOCATION_ID", "L&amp;1"));
        page = (WebView) backCheck.findViewById(R.id.webView1);
        assertEquals(server.url() + "/document.asp?alias=ifield.clt.self.assign&clientId=C%201&storeId=L%261&identityAlias=ALIAS-ALICE",
                shadowOf(page).getLastLoadedUrl());
        ((ApplyActivityBackCheckJSStuff) shadowOf(page).getJavascriptInterface("BackCheck")).close();
        // The BackCheck bridge's close ends this screen.
        Ui.idle();
        assertTrue(backCheck.isFinishing());
    }

    @Test
    public void aFailedOrEmptyLoadDropsTheRowsOfTheProfileAndApplyEndsWithoutAServer() throws Exception {
        OpportunitiesManager store = load(HARBOUR);
        assertEquals(2, store.getRowsForProfile(profile.getId()).size());
        // After a load near a point with no opportunities, getRowsForProfile returns null rather
        // than an empty list.
        load(new LatLng(10, 10));
        assertNull(store.getRowsForProfile(profile.getId()));
        // A message event carrying the profile id is expected once the profile's rows are dropped.
        store.removeProfileRows(profile.getId());
        assertTrue(events.contains("message " + profile.getId()));

        // Calling applyFailure finishes the screen at once, with EXTRAKEY_SUCCESS set to false.
        ApplyActivity apply = startApply(new Intent());
        ((ApplyActivityJSStuff) shadowOf((WebView) apply.findViewById(R.id.webView1)).getJavascriptInterface("MobiAuditApply"))
                .applyFailure();
        assertTrue(apply.isFinishing());
        assertFalse(shadowOf(apply).getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", true));

        // Without a server, ApplyActivity finishes right after it starts and shows a toast
        // beginning with the unable-to-connect text. The server is then started again for the
        // @After stop.
        server.stop();
        apply = startApply(new Intent());
        assertTrue(apply.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                LocalizationManager.getInstance().getString("R.string.sync_unable_to_connect_to_server")));
        server = AuditServers.start();
    }
}
