/*
 * Checks that StateNotifier's survey list holds the surveys of the active inbox, leaves out a
 * survey whose InboxVisibility is 0, and narrows further by the filters saved from FilterFragment
 * items. The surveys are added straight to the profile's inbox, and the list is read after
 * clearFilters and again after saveFilters.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;

import com.cylara.mobiaudit.FilterFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inbox list: the visible surveys of the active inboxes that pass the chosen filters. */
@RunWith(RobolectricTestRunner.class)
public class StateNotifierTest {

    @Test
    public void theListKeepsTheVisibleSurveysThatPassTheFilters() {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        Gson gson = new Gson();
        InboxManager.getInstance().getInbox(profile.getId()).surveys.addAll(Arrays.asList(
                gson.fromJson("{\"id\":\"1\",\"city\":\"Lisboa\",\"name\":\"A\"}", Survey.class),
                gson.fromJson("{\"id\":\"2\",\"city\":\"Porto\",\"name\":\"A\"}", Survey.class),
                gson.fromJson("{\"id\":\"3\",\"city\":\"Lisboa\",\"name\":\"B\",\"InboxVisibility\":\"0\"}", Survey.class)));
        StateNotifier notifier = StateNotifier.getInstance();
        // Clears any filters left from earlier; with none, surveys 1 and 2 are listed, while
        // survey 3 is kept out by its visibility of 0.
        notifier.clearFilters();
        assertEquals(2, notifier.getSurveyList().size());

        FilterFragment filters = new FilterFragment();
        // FilterSection and FilterItem are inner classes, so they are created through a
        // FilterFragment instance.
        FilterFragment.FilterSection city = filters.new FilterSection();
        city.filterKey = "CITY";
        ArrayList<FilterFragment.FilterItem> items = new ArrayList<FilterFragment.FilterItem>();
        for (String value : new String[]{"Lisboa", "Porto"}) {
            FilterFragment.FilterItem item = filters.new FilterItem();
            item.section = city;
            item.value = value;
            // Only the Lisboa item is selected; the Porto item is saved unselected.
            item.selected = value.equals("Lisboa");
            items.add(item);
        }
        // Only the selected item counts as a filter, so the count is 1. The only survey left is
        // survey 1, which is in Lisboa and visible; survey 2 is in Porto and survey 3 is hidden.
        notifier.saveFilters(items);
        assertEquals(1, notifier.getFilterCount());
        assertEquals(1, notifier.getSurveyList().size());
        assertEquals("1", notifier.getSurveyList().get(0).getId());
    }
}
