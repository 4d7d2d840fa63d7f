/*
 * Checks that OfficeChooser shows one row per configured office, each with its name and flag. It
 * also checks that clicking a row stores that office, starts MobiAudit and finishes the chooser.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.testsupport.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfficeChooserTest {

    @Test
    public void listsTheOfficesWithTheirFlagsAndTheChosenOneIsStoredAndOpensMobiAudit() {
        OfficeChooser chooser = Robolectric.buildActivity(OfficeChooser.class).setup().get();
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        assertEquals(LocaleSettings.getInstance().getOffices().size(), list.getAdapter().getCount());

        // Builds row 1 through the adapter with no view to reuse; it must read Deutschland and use
        // flag_de.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("Deutschland", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.flag_de, shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        // The row view is passed in with both position and id set to 1.
        list.performItemClick(row, 1, 1);
        Ui.idle();
        // The stored office is identified by its country code.
        assertEquals("DE", LocaleSettings.getInstance().getOffice().getCountryCode());
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MobiAudit.class.getName(), next.getComponent().getClassName());
        assertTrue(chooser.isFinishing());
    }
}
