/*
 * Checks that drawer items 4 and 5 list only active profiles and open a WebFragment on the chosen
 * profile's certifications or pay page. It also checks that a survey card's certification button
 * opens a web page whose JavaScript bridge reports the survey's MSP id and required certification
 * ids. shown idles before reading the content frame; pick opens a drawer item and clicks the
 * single profile listed.
 */
package com.cylara.mobiaudit.certifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.bridge.WebAppInterface;
import com.cylara.bridge.WebFragment;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.testsupport.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificationsProfilesFragmentTest {

    private static Fragment shown(MobiAudit main) {
        // Idles first so that the fragment switched in by the last click is in place.
        Ui.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the drawer item (4: certifications, 5: my pay) and picks the first profile listed. */
    private static Fragment pick(MobiAudit main, int navItem) {
        ListView navigation = (ListView) main.findViewById(R.id.navigation_list);
        // The item is clicked with a null view, and position and id both equal the drawer index.
        navigation.performItemClick(null, navItem, navItem);
        ListView profiles = ((CertificationsProfilesFragment) shown(main)).getListView();
        // Two profiles exist, but only the active one is listed.
        assertEquals(1, profiles.getAdapter().getCount());
        assertEquals("ana", ((TextView) profiles.getAdapter().getView(0, null, profiles)
                .findViewById(R.id.profileListTitle)).getText().toString());
        profiles.performItemClick(null, 0, 0);
        return shown(main);
    }

    @Test
    public void theActiveProfilesOpenTheCertificationsOrPayPageOfTheChosenOne() throws Exception {
        Profile ana = Ui.onlyProfile("ana", "secret", "http://127.0.0.1:9");
        Profile off = new Profile("rui", "x", "http://127.0.0.1:9");
        off.setId("off");
        // This inactive profile is what the helper's single-row check relies on being left out.
        off.setActive(false);
        ProfileManager.getInstance().addProfile(off);
        MobiAudit main = Ui.startMain();

        Fragment page = pick(main, 4);
        assertEquals(WebFragment.class, page.getClass());
        // The page URL is the profile's server address with /mobiaudit/Certifications.asp
        // appended; item 5 appends MyPay.asp instead.
        assertEquals("http://127.0.0.1:9/mobiaudit/Certifications.asp", page.getArguments().getString("ARG_URL"));
        assertEquals(ana.getId(), page.getArguments().getString("ARG_PROFILE_ID"));

        page = pick(main, 5);
        assertEquals("http://127.0.0.1:9/mobiaudit/MyPay.asp", page.getArguments().getString("ARG_URL"));
    }

    @Test
    public void theCertificationsButtonOfASurveyCardTellsThePageWhichOnesTheSurveyNeeds() throws Exception {
        String id = Ui.onlyProfile("ana", "secret", "http://127.0.0.1:9").getId();
        MobiAudit main = Ui.startMain();
        Profile ana = ProfileManager.getInstance().getProfileById(id);
        // The MSP id is set on the instance ProfileManager returns for the stored id.
        ana.setMspId("M1");
        Survey survey = new Survey();
        survey.setProfile(ana);
        survey.setCertIDsCSV("7,9");
        // A plain View carrying the card button's id, with the survey as its tag, is handed to the
        // inbox part's onClick.
        View button = new View(main);
        button.setId(R.id.buttonCertOpen);
        button.setTag(survey);
        main.currentInboxPart.onClick(button);

        WebView page = (WebView) shown(main).getView().findViewById(R.id.webView);
        // The bridge is found under the JavaScript name MobiAuditJobs on the page's WebView.
        WebAppInterface bridge = (WebAppInterface) shadowOf(page).getJavascriptInterface("MobiAuditJobs");
        // The reply is JSON that pairs the profile's MSP id with the survey's certification CSV
        // "7,9" unchanged.
        assertEquals("{\"MspID\":\"M1\",\"getInboxCertificationsRequired\":\"7,9\"}",
                bridge.getCertificationIds("APP_GUID_PLACEHOLDER"));
    }
}
