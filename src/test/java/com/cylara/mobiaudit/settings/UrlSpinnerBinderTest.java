/*
 * Opens the add-profile screen with and without entries in UrlListManager's list. With entries, a
 * spinner is shown and picking one writes its url into the URL field, which is hidden. Without
 * entries, the spinner is gone and the field shows a fixed portal URL and is disabled.
 */
package com.cylara.mobiaudit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.URLListItem;
import com.cylara.mobiaudit.model.UrlListManager;
import com.cylara.mobiaudit.testsupport.Ui;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server field of the profile editor. */
@RunWith(RobolectricTestRunner.class)
public class UrlSpinnerBinderTest {

    @After
    public void noUrlList() {
        // The list belongs to a singleton, so entries added by one test would otherwise remain for
        // the next.
        UrlListManager.getInstance().getUrls().clear();
    }

    private static MobiAudit openAddProfile() throws Exception {
        Ui.onlyProfile("ana", "secret", "http://127.0.0.1:9");
        MobiAudit main = Ui.startMain();
        main.showAddProfile();
        Ui.idle();
        return main;
    }

    private static URLListItem server(String name, String url) {
        // Gson fills the item's name and url fields from a small JSON object.
        return new Gson().fromJson("{\"name\":\"" + name + "\",\"url\":\"" + url + "\"}", URLListItem.class);
    }

    @Test
    public void theUrlListWhenEnabledWritesTheChosenUrl() throws Exception {
        UrlListManager.getInstance().getUrls().add(server("Norte", "https://norte.example"));
        UrlListManager.getInstance().getUrls().add(server("Sul", "https://sul.example"));
        MobiAudit main = openAddProfile();
        Spinner spinner = (Spinner) main.findViewById(R.id.urlList);
        EditText url = (EditText) main.findViewById(R.id.profileURL);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(3, spinner.getAdapter().getCount());
        // The adapter has one row more than the two entries, so position 2 is the second entry;
        // idling lets the selection listener write its url.
        spinner.setSelection(2);
        Ui.idle();
        assertEquals("https://sul.example", url.getText().toString());
        assertEquals(View.GONE, url.getVisibility());
    }

    @Test
    public void withoutAListTheFixedUrlIsShownLocked() throws Exception {
        MobiAudit main = openAddProfile();
        EditText url = (EditText) main.findViewById(R.id.profileURL);
        assertEquals(View.GONE, main.findViewById(R.id.urlList).getVisibility());
        assertEquals("https://portal.example", url.getText().toString());
        assertFalse(url.isEnabled());
    }
}
