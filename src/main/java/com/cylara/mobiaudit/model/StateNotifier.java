/*
 * Holds the filter choices as a map from section key to the values picked, plus the one SurveyList
 * the inbox adapter shows. notifyStateChanged gathers the surveys of every InboxManager inbox and
 * keeps those visible in the inbox whose city, location and name pass the filters. It puts them
 * into the SurveyList and then calls each listener. It runs only on the main thread, so the list
 * and the listeners change only there. saveFilters and clearFilters replace the whole map and then
 * notify.
 */
package com.cylara.mobiaudit.model;

import android.os.Handler;
import android.os.Looper;

import com.cylara.mobiaudit.FilterFragment;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of the inbox screen: the surveys of the active inboxes, the chosen filters and the list they
 * leave, and the listeners told when any of it changes.
 */
public final class StateNotifier {

    public interface DataChangeListener {
        void onDataChanged();
    }

    private static final StateNotifier INSTANCE = new StateNotifier();

    /**
     * A copy-on-write list lets a listener add or remove itself inside onDataChanged without
     * breaking the loop; addIfAbsent keeps duplicates out, so each listener is told once per
     * change.
     */
    private final CopyOnWriteArrayList<DataChangeListener> listeners = new CopyOnWriteArrayList<DataChangeListener>();
    private HashMap<String, HashSet<String>> filters = new HashMap<String, HashSet<String>>();
    private final SurveyList surveyList = new SurveyList();
    private Project selectedClient;
    private SamplePoint selectedLocation;
    private Script selectedSurvey;

    private StateNotifier() {
    }

    public static StateNotifier getInstance() {
        return INSTANCE;
    }

    public void addDataChangeListener(DataChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeDataChangeListener(DataChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Rebuilds the filtered list and tells every listener, on the main thread (the sync calls it from
     * its own thread).
     */
    public void notifyStateChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted call re-enters this method on the main looper, where the check passes and
            // the work is done.
            new Handler(Looper.getMainLooper()).post(this::notifyStateChanged);
            return;
        }
        ArrayList<Survey> shown = new ArrayList<Survey>();
        for (Survey survey : getSurveys()) {
            if (survey.isInboxVisibility() && matches("CITY", survey.getCity())
                    && matches("LOCATION ", survey.getLocation()) && matches("SURVEY", survey.getName())) {
                shown.add(survey);
            }
        }
        surveyList.setSurveys(shown);
        for (DataChangeListener listener : listeners) {
            listener.onDataChanged();
        }
    }

    private boolean matches(String key, String value) {
        HashSet<String> selected = filters.get(key);
        // A section with no entry, or an empty set, lets every survey through; otherwise the value
        // must be one of those picked, e.g. CITY {A, B} keeps only surveys in A or B.
        return selected == null || selected.isEmpty() || selected.contains(value);
    }

    /**
     * The surveys of all loaded inboxes.
     */
    public ArrayList<Survey> getSurveys() {
        ArrayList<Survey> surveys = new ArrayList<Survey>();
        // Loops over a copy of the inbox values, so changes to the map during the loop do not
        // affect it.
        for (Inbox inbox : new ArrayList<Inbox>(InboxManager.getInstance().inboxes.values())) {
            surveys.addAll(inbox.getSurveys());
        }
        return surveys;
    }

    public SurveyList getSurveyList() {
        return surveyList;
    }

    public void saveFilters(ArrayList<FilterFragment.FilterItem> items) {
        HashMap<String, HashSet<String>> chosen = new HashMap<String, HashSet<String>>();
        for (FilterFragment.FilterItem item : items) {
            if (item.selected) {
                // Only selected items are grouped, by section key, so a section with nothing
                // picked has no entry at all.
                HashSet<String> values = chosen.get(item.section.filterKey);
                if (values == null) {
                    values = new HashSet<String>();
                    chosen.put(item.section.filterKey, values);
                }
                values.add(item.value);
            }
        }
        // The map is replaced rather than edited, so a map returned earlier by getFilters keeps
        // the old choices.
        filters = chosen;
        notifyStateChanged();
    }

    public HashMap<String, HashSet<String>> getFilters() {
        // Returns the live map: changes made to it by a caller count at the next notify.
        return filters;
    }

    public void clearFilters() {
        filters = new HashMap<String, HashSet<String>>();
        notifyStateChanged();
    }

    /**
     * The number of values chosen in all filter sections.
     */
    public int getFilterCount() {
        int count = 0;
        for (HashSet<String> values : filters.values()) {
            // Sums the sizes of all sections: CITY {A, B} and SURVEY {X} give 3.
            count += values.size();
        }
        return count;
    }

    public Project getSelectedClient() {
        return selectedClient;
    }

    public SamplePoint getSelectedLocation() {
        return selectedLocation;
    }

    public Script getSelectedSurvey() {
        return selectedSurvey;
    }
}
