/*
 * Robolectric tests of the filter screen. Its list has one section each for city, location and
 * survey name, filled with the distinct values found in the inbox surveys. Setup stores one
 * profile, starts the main activity, clears the shared filters, adds three surveys directly into
 * that profile's inbox and calls notifyStateChanged. Each test toggles rows with performItemClick
 * and then applies, clears or leaves with back, checking the filters map and filtered survey list
 * that StateNotifier holds.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.InboxFragment;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.StateNotifier;
import com.cylara.mobiaudit.testsupport.Ui;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FilterFragmentTest {

    private MobiAudit main;
    private Profile profile;

    /**
     * Builds an in-memory survey tied to the test profile, with only an id and the three fields
     * the filter sections are built from.
     */
    private Survey survey(String id, String city, String location, String name) {
        Survey survey = new Survey();
        survey.setProfile(profile);
        survey.setId(id);
        survey.setCity(city);
        survey.setLocation(location);
        survey.setName(name);
        return survey;
    }

    @Before
    public void inboxWithThreeSurveys() throws Exception {
        profile = Ui.onlyProfile("ana", "secret", "http://127.0.0.1:9");
        main = Ui.startMain();
        // Filters live in the shared StateNotifier instance, so they are cleared to keep one
        // test's toggles out of the next.
        StateNotifier.getInstance().clearFilters();
        Collections.addAll(InboxManager.getInstance().getInbox(profile.getId()).surveys,
                survey("1", "Porto", "Loja 1", "Visita"), survey("2", "Lisboa", "Loja 2", "Visita"),
                survey("3", "Porto", "Loja 3", "Caixa"));
        // The surveys were added to the inbox list in place, so notifyStateChanged is called
        // afterwards.
        StateNotifier.getInstance().notifyStateChanged();
    }

    private FilterFragment openFilters() {
        // null is passed as the clicked view, and the fragment is read back from the activity's
        // filtersFragment field.
        main.buttonClickFilters(null);
        Ui.idle();
        return main.filtersFragment;
    }

    /**
     * Inflates the row at position through the adapter and returns the text of its child view with
     * the given id.
     */
    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sectionsComeFromTheSurveysAndApplyShowsOnlyMatchingSurveys() throws Exception {
        FilterFragment filters = openFilters();
        ListView list = filters.getListView();
        // 2 cities, 3 locations, 2 survey names, each section sorted, its first row with the header
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Lisboa", text(list, 0, R.id.filterItemText));
        assertEquals(filters.sections.get(0).title, text(list, 0, R.id.header));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.header_container).getVisibility());
        assertEquals("Loja 1", text(list, 2, R.id.filterItemText));
        assertEquals(filters.sections.get(1).title, text(list, 2, R.id.header));

        // Row 1 is Porto, so clicking it and applying sets CITY to {Porto}, which keeps surveys 1
        // and 3 and drops survey 2.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        filters.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        Ui.idle();

        assertEquals(Collections.singleton("Porto"), StateNotifier.getInstance().getFilters().get("CITY"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof InboxFragment);
        assertEquals(2, StateNotifier.getInstance().getSurveyList().size());
        assertEquals("Porto", StateNotifier.getInstance().getSurveyList().get(1).getCity());
    }

    @Test
    public void leavingKeepsTheTogglesAndClearResetsThem() throws Exception {
        FilterFragment filters = openFilters();
        ListView list = filters.getListView();
        // Row 0 is Lisboa. Leaving with back instead of apply still stores the toggle, so only
        // survey 2 remains listed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        main.onBackPressed();
        Ui.idle();
        assertEquals(Collections.singleton("Lisboa"), StateNotifier.getInstance().getFilters().get("CITY"));
        assertEquals(1, StateNotifier.getInstance().getSurveyList().size());

        filters = openFilters();
        list = filters.getListView();
        // Reopening the screen shows row 0 still checked.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).getVisibility());
        // Clear empties the filters map, so all three surveys are listed again.
        filters.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear));
        Ui.idle();
        assertTrue(StateNotifier.getInstance().getFilters().isEmpty());
        assertEquals(3, StateNotifier.getInstance().getSurveyList().size());
    }
}
