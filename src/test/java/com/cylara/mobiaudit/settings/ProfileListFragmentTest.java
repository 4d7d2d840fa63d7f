/*
 * Opens the main activity with a single profile, waits for its start-up sync to end and shows the
 * profile list. It checks a row's title, subtitle, switch and image, that the switch deactivates
 * the profile with a toast, and that a row click opens the editor filled with the profile. It also
 * checks that during a sync the switch is refused with an error dialog and the profile stays
 * active.
 */
package com.cylara.mobiaudit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileListFragmentTest {

    private Profile profile;
    private MobiAudit main;
    private ListView list;

    @Before
    public void showProfiles() throws Exception {
        profile = Ui.onlyProfile("ana", "secret", "http://127.0.0.1:9/audit");
        main = Ui.startMain();
        // The switch is refused while syncing is true, so the start-up sync must be over before
        // the tests touch it.
        Ui.waitFor(() -> !SyncManager.getInstance().syncing);
        main.showProfileList();
        Ui.idle();
        list = ((ProfileListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    @After
    public void noSync() {
        // syncing lives on the singleton and one test sets it, so it is reset to keep later tests
        // from seeing a sync in progress.
        SyncManager.getInstance().syncing = false;
    }

    private View row() {
        // A null convertView makes the adapter build a fresh row, so each call shows the profile's
        // current state.
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void rowsShowTheProfileTheSwitchDeactivatesItAndARowOpensItsEditor() {
        View row = row();
        assertEquals("ana", ((TextView) row.findViewById(R.id.profileListTitle)).getText().toString());
        // The subtitle is the server URL without its scheme.
        assertEquals("127.0.0.1:9/audit", ((TextView) row.findViewById(R.id.profileListSubTitle)).getText().toString());
        SwitchCompat status = (SwitchCompat) row.findViewById(R.id.status_switch);
        assertTrue(status.isChecked());

        status.performClick();
        assertFalse(ProfileManager.getInstance().getProfileById(profile.getId()).getActive());
        assertEquals(R.drawable.profile_deactived,
                shadowOf(((ImageView) row.findViewById(R.id.profileListImage)).getDrawable()).getCreatedFromResId());
        assertEquals(LocalizationManager.getInstance().getString("R.string.profile_deactivated"), ShadowToast.getTextOfLatestToast());

        list.performItemClick(row(), 0, 0);
        Ui.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileEditFragment);
        assertEquals("ana", ((EditText) main.findViewById(R.id.profileUsername)).getText().toString());
    }

    @Test
    public void theSwitchIsRefusedDuringASync() {
        SyncManager.getInstance().syncing = true;
        ((SwitchCompat) row().findViewById(R.id.status_switch)).performClick();
        assertEquals(LocalizationManager.getInstance().getString("R.string.message_error_syncing"), Ui.message(Ui.latestDialog()));
        assertTrue(ProfileManager.getInstance().getProfileById(profile.getId()).getActive());
        // A fresh row still shows the switch on, so the refused click changed nothing.
        assertTrue(((SwitchCompat) row().findViewById(R.id.status_switch)).isChecked());
    }
}
