/*
 * Robolectric tests that open server pages in the web fragment and drive the JavaScript bridge
 * object registered on its WebView under "MobiAuditJobs". An audit server is started before each
 * test and stopped after it. shownPage must run after a page is requested: it looks up the
 * fragment in the content frame and stores its WebView and bridge in fields that later assertions
 * and bridge calls read. Results are read from Robolectric's WebView shadow: the last loaded URL,
 * the cookie store, and the last evaluated script, through which asynchronous bridge requests
 * answer.
 */
package com.cylara.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;
import com.cylara.mobiaudit.util.StringUtil;

import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import auditserver.AuditServer;

/** Web pages of the profile's server in WebFragment, and the "MobiAuditJobs" bridge they call. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

	private AuditServer server;
	private MobiAudit main;
	private WebView webView;
	private WebAppInterface bridge;

	@Before
	public void startServer() throws Exception {
		server = AuditServers.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The web page screen shown now, with its WebView and bridge. */
	private WebFragment shownPage() {
		// Ui.idle comes first so that the fragment shown by the preceding call is in the content
		// frame when it is looked up.
		Ui.idle();
		WebFragment web = (WebFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		webView = (WebView) web.getView().findViewById(R.id.webView);
		// The bridge is taken from the shadow's registered interfaces rather than constructed, so
		// calls on it reach the same instance the page would use.
		bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("MobiAuditJobs");
		return web;
	}

	private WebFragment showMyPay(Profile profile) throws Exception {
		main = Ui.startMain();
		main.showMyPay(profile);
		return shownPage();
	}

	/** The page shown, once loaded from the server with the session cookie; the mask goes when the page says so. */
	private void assertPageLoaded(String path) throws Exception {
		WebFragment web = shownPage();
		// The wait ends only when the last URL the WebView was asked to load is exactly the server
		// URL followed by path.
		Ui.waitFor(() -> (server.url() + path).equals(shadowOf(webView).getLastLoadedUrl()));
		// A cookie containing ASPSESSIONID= must be set for the server URL by the time the page
		// has loaded.
		assertTrue(CookieManager.getInstance().getCookie(server.url()).contains("ASPSESSIONID="));
		// The same path is fetched directly over HTTP to check the markup, because the shadow
		// WebView records URLs but does not render pages.
		String page = IOUtils.toString(new URL(server.url() + path), "UTF-8");
		assertTrue(page, page.contains("<title>") && page.contains("MobiAuditJobs.hideLoading()"));
		// The test calls hideLoading itself, as the page's script would, and the loading mask must
		// then be GONE.
		bridge.hideLoading();
		Ui.idle();
		assertEquals(View.GONE, web.getView().findViewById(R.id.loading_mask).getVisibility());
	}

	@Test
	public void pagesOfAProfileAddedInTheEditorLoadWithTheSessionAndProxiedRequestsLogInAgain() throws Exception {
		// Removes the profile onlyProfile stored, so the profile saved through the editor below is
		// the one read back at index 0.
		ProfileManager.getInstance().removeProfile(AuditServers.onlyProfile("alice", "secret", server.url(), false).getId());
		main = Ui.startMain();
		main.showAddProfile();
		Ui.idle();
		((EditText) main.findViewById(R.id.profileUsername)).setText("alice");
		((EditText) main.findViewById(R.id.profilePassword)).setText("secret");
		main.findViewById(R.id.buttonSave).performClick();
		// Saving starts a sync, and the wait ends when SyncManager's syncing flag clears.
		Ui.waitFor(() -> !SyncManager.getInstance().syncing);
		Profile profile = ProfileManager.getInstance().getProfile(0);
		assertEquals(server.url(), profile.getUrl());

		main.openProfileCertifications(profile);
		assertPageLoaded("/mobiaudit/Certifications.asp");
		main.showMyPay(profile);
		assertPageLoaded("/mobiaudit/MyPay.asp");

		// After testKillSession, both the asynchronous and the blocking request must still return
		// the stores dataset containing the row ["2","South"].
		bridge.testKillSession();
		String post = "post=" + URLEncoder.encode("{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"/Apps/Data/Stores\"}}", "UTF-8");
		String id = bridge.httpRequestPOSTAsync("/mobiaudit/getDataSet.asp", post);
		// The asynchronous call returns an id at once. Its result arrives later as the script call
		// httpRequestCallBack('<id>', ...), so the wait matches that prefix.
		Ui.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("httpRequestCallBack('" + id + "'"));
		String js = StringUtil.unescapeUnicode(shadowOf(webView).getLastEvaluatedJavascript());
		assertTrue(js, js.contains("[\"2\",\"South\"]"));
		assertTrue(bridge.httpRequestPOST("/mobiaudit/getDataSet.asp", post).contains("[\"2\",\"South\"]"));
	}

	@Test
	public void requestsOfAMajProfilesPageGoToItsServer() throws Exception {
		// Only the final page URL is awaited, and then the same dataset request is sent. This
		// checks that requests from a page of this kind of profile are answered by the same
		// server.
		showMyPay(AuditServers.onlyProfile("maj", "secret", server.url(), true));
		Ui.waitFor(() -> (server.url() + "/mobiaudit/MyPay.asp").equals(shadowOf(webView).getLastLoadedUrl()));
		String post = "post=" + URLEncoder.encode("{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"/Apps/Data/Stores\"}}", "UTF-8");
		String id = bridge.httpRequestPOSTAsync("/mobiaudit/getDataSet.asp", post);
		Ui.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("httpRequestCallBack('" + id + "'"));
		assertTrue(StringUtil.unescapeUnicode(shadowOf(webView).getLastEvaluatedJavascript()).contains("[\"2\",\"South\"]"));
	}

	@Test
	public void wrongPasswordShowsTheMessageBar() throws Exception {
		// With a wrong password, the message bar shows the wrong-password text and a logout
		// button, and the loading mask is hidden rather than left over the page.
		Profile profile = AuditServers.onlyProfile("maj", "wrong", server.url(), true);
		WebFragment web = showMyPay(profile);
		View bar = web.getView().findViewById(R.id.message_bar);
		Ui.waitFor(() -> bar.getVisibility() == View.VISIBLE);
		assertEquals(LocalizationManager.getInstance().getString("ma_sync_wrong_password"),
				((TextView) bar.findViewById(R.id.message_text)).getText().toString());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.button_logout).getVisibility());
		assertEquals(View.GONE, web.getView().findViewById(R.id.loading_mask).getVisibility());
	}

	@Test
	public void bridgeSetsTheHeaderAndNavigates() throws Exception {
		Profile profile = AuditServers.onlyProfile("alice", "secret", server.url(), false);
		showMyPay(profile);
		// The header title must become the action bar's subtitle, and hiding the header must hide
		// the whole action bar.
		bridge.setHeaderTitle("Payments");
		bridge.setHeaderVisible(false);
		Ui.idle();
		assertEquals("Payments", main.getSupportActionBar().getSubtitle());
		assertFalse(main.getSupportActionBar().isShowing());
		bridge.setCloseButtonVisible(true);
		// goLogin must replace the web page in the content frame with a fragment of another type.
		bridge.goLogin();
		Ui.idle();
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebFragment);
	}
}
