/*
 * Checks under Robolectric that each of four user guides opens as a dialog whose embedded WebView
 * loads that guide's page ending in -pt.html from the app's assets. It also checks that the page
 * file exists and contains a body tag. One activity hosts all four dialogs in turn, and each
 * dialog is dismissed before the next guide is shown.
 */
package com.cylara.mobiaudit.userguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cylara.mobiaudit.testsupport.Ui;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserGuidesTest {

    /**
     * Shows the guide through the activity's support fragment manager, then inspects the dialog's
     * AppCompat custom panel, expecting the WebView as its first child.
     */
    private static void assertShows(AppCompatActivity activity, UserGuide guide, String page) throws Exception {
        guide.show(activity.getSupportFragmentManager(), "dialog");
        AlertDialog dialog = Ui.latestDialog();
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        String url = "file:///android_asset/www/userguide/" + page + "-pt.html";
        // The cast fails the test if the first child of the custom panel is not a WebView.
        assertEquals(url, shadowOf((WebView) custom.getChildAt(0)).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(IOUtils.toString(in, "UTF-8").contains("<body>"));
        }
        dialog.dismiss();
    }

    @Test
    public void aboutUserGuideProfileAndSurveySettingsPagesOpen() throws Exception {
        // setup() takes the activity through create, start and resume so the dialog fragment can
        // be shown.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertShows(activity, UserGuides.getAboutGuide(), "about");
        assertShows(activity, UserGuides.getUserGuide(), "userguide");
        assertShows(activity, UserGuides.getProfileGuide(), "profile");
        assertShows(activity, UserGuides.getSurveySettingsGuide(), "surveysettings");
    }
}
