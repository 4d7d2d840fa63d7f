/*
 * Shows a checklist of inbox filters built from the surveys held by StateNotifier: each distinct
 * city, location and survey name becomes one row, grouped into three sections with a pinned
 * header. onCreateView builds filterItems in section order and each section records where it
 * starts, so the adapter, the click handler and the headers all index the same flat list. Taps
 * only flip a row's selected flag. The flags are saved to StateNotifier when Apply is chosen and
 * again whenever the fragment pauses, unless Clear was just chosen.
 */
package com.cylara.mobiaudit;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.AmazingListView;
import com.cylara.mobiaudit.common.PinnedHeaderAdapter;
import com.cylara.mobiaudit.common.PositionedFragment;
import com.cylara.mobiaudit.common.RefreshListener;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.StateNotifier;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class FilterFragment extends ListFragment implements PositionedFragment, RefreshListener {
    StateNotifier filterStore = StateNotifier.getInstance();

    private boolean clearRequested;

    ArrayList<FilterItem> filterItems;
    ArrayList<FilterSection> sections;

    LayoutInflater inflater;

    float density;

    private String translate(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    private void applyMenuTitles(Menu menu) {
        menu.findItem(R.id.menu_clear).setTitle(translate("R.string.button_clear"));
        menu.findItem(R.id.menu_apply).setTitle(translate("R.string.button_apply_filter"));
    }

    /**
     * Styles a row as selected by showing its checkbox on the pressed background;
     * showItemUnchecked hides the checkbox again.
     */
    private void showItemChecked(ViewGroup layout) {
        layout.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.item_pressed));

        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);

        checkBox.setChecked(true);
        checkBox.setVisibility(View.VISIBLE);
    }

    private void showItemUnchecked(ViewGroup layout) {
        layout.setBackgroundColor(getResources().getColor(R.color.listbg));

        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);

        checkBox.setChecked(false);
        checkBox.setVisibility(View.GONE);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);

        // position indexes filterItems directly because the adapter reports the same list in the
        // same order. The new state is only drawn here; it is stored later, on Apply or on pause.
        FilterItem filter = filterItems.get(position);
        filter.selected = !filter.selected;

        ViewGroup layout = (ViewGroup) v.findViewById(R.id.background);

        if (filter.selected) {
            showItemChecked(layout);
        } else {
            showItemUnchecked(layout);
        }
    }

    void submitFilters() {
        filterStore.saveFilters(filterItems);
        ((MobiAudit) getActivity()).showInbox(true);
    }

    @Override
    public String getTitle() {
        return translate("R.string.title_inbox_filter");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.filters_fragment, menu);

        applyMenuTitles(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Applies the chosen locale before any text for this view is translated.
        MobiAuditApplication.getInstance().refreshLocale();

        setHasOptionsMenu(true);

        density = getActivity().getResources().getDisplayMetrics().density;

        View rootView = inflater.inflate(R.layout.filters_layout, container,
                false);

        this.inflater = inflater;
        filterItems = new ArrayList<FilterItem>();

        ArrayList<FilterItem> cityFilterItems = new ArrayList<FilterItem>();
        ArrayList<FilterItem> locationFilterItems = new ArrayList<FilterItem>();
        ArrayList<FilterItem> surveyFilterItems = new ArrayList<FilterItem>();

        sections = new ArrayList<FilterSection>();

        ArrayList<Survey> surveys = filterStore.getSurveys();

        // HashSets keep each distinct value once; their order does not matter because each group
        // is sorted below.
        java.util.HashSet<String> cities = new java.util.HashSet<String>();
        java.util.HashSet<String> locations = new java.util.HashSet<String>();
        java.util.HashSet<String> names = new java.util.HashSet<String>();

        for (Survey survey : surveys) {
            cities.add(survey.getCity());
            locations.add(survey.getLocation());
            names.add(survey.getName());
        }

        FilterComparator comparator = new FilterComparator();

        // Earlier selections keyed by filterKey; a missing key means nothing was selected in that
        // group, so an empty set is used.
        HashMap<String, HashSet<String>> selected = filterStore.getFilters();

        HashSet<String> selectedCities = selected.get("CITY");
        if (selectedCities == null) {
            selectedCities = new HashSet<String>();
        }
        
        // This key, trailing space included, must match the filterKey set on the location section,
        // or saved locations will not be found.
        HashSet<String> selectedLocations = selected.get("LOCATION ");
        if (selectedLocations == null) {
            selectedLocations = new HashSet<String>();
        }
        
        HashSet<String> selectedNames = selected.get("SURVEY");
        if (selectedNames == null) {
            selectedNames = new HashSet<String>();
        }
        
        FilterSection section = new FilterSection();
        section.title = translate("R.string.title_filter_city");
        section.filterKey = "CITY";

        String[] array = cities.toArray(new String[0]);

        int sectionCounter = 0;
        for (String city : array) {
            FilterItem item = new FilterItem();
            // label is the rendered HTML that is shown and sorted on; value keeps the raw string
            // that is saved and matched against earlier selections.
            item.label = Html.fromHtml(StringUtil.decodeAndEncode(city));
            item.value = city;
            item.section = section;
            item.selected = selectedCities.contains(city);

            cityFilterItems.add(item);
        }

        Collections.sort(cityFilterItems, comparator);

        filterItems.addAll(cityFilterItems);

        // Example: with 3 cities and 2 locations, the sections start at 0, 3 and 5, which is where
        // each sorted group lands in filterItems.
        section.itemCount = cities.size();
        section.startPosition = sectionCounter;

        sectionCounter += cities.size();

        sections.add(section);

        section = new FilterSection();
        section.title = translate("R.string.title_filter_location");
        section.filterKey = "LOCATION ";

        array = locations.toArray(new String[0]);

        for (String location : array) {
            FilterItem item = new FilterItem();
            item.label = Html.fromHtml(StringUtil.decodeAndEncode(location));
            item.value = location;
            item.section = section;
            item.selected = selectedLocations.contains(location);

            locationFilterItems.add(item);
        }

        Collections.sort(locationFilterItems, comparator);

        filterItems.addAll(locationFilterItems);
        

        section.itemCount = locations.size();
        section.startPosition = sectionCounter;

        sectionCounter += locations.size();

        sections.add(section);

        section = new FilterSection();
        section.title = translate("R.string.title_filter_name");
        section.filterKey = "SURVEY";

        array = names.toArray(new String[0]);

        for (String name : array) {
            FilterItem item = new FilterItem();
            item.label = Html.fromHtml(StringUtil.decodeAndEncode(name));
            item.value = name;
            item.section = section;
            item.selected = selectedNames.contains(name);

            surveyFilterItems.add(item);
        }

        Collections.sort(surveyFilterItems, comparator);
        
        filterItems.addAll(surveyFilterItems);        
        

        section.itemCount = names.size();
        section.startPosition = sectionCounter;

        sectionCounter += names.size();

        sections.add(section);

        final AmazingListView listView = (AmazingListView) rootView
                .findViewById(android.R.id.list);

        // inflate pinned headers
        final View header = inflater.inflate(R.layout.filter_list_header,
                listView, false);

        listView.setPinnedHeaderView(header);
        // set adapter on listView
        setListAdapter(new PinnedHeaderAdapter() {
            @Override
            public View getItemView(int position, View convertView,
                    ViewGroup parent) {
                FilterItem item = filterItems.get(position);

                // A new row is inflated on every call and convertView is not reused; the selection
                // style comes from item.selected.
                ViewGroup v = (ViewGroup) inflater.inflate(
                        R.layout.filter_list_item, null);

                TextView titleView = (TextView) v
                        .findViewById(R.id.filterItemText);
                ViewGroup layout = (ViewGroup) v.findViewById(R.id.background);

                titleView.setText(item.label);

                if (item.selected) {
                    showItemChecked(layout);
                } else {
                    showItemUnchecked(layout);
                }

                return v;
            }

            @Override
            public int getCount() {
                return filterItems.size();
            }

            @Override
            public Object getItem(int position) {
                return filterItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getSectionForPosition(int position) {
                // indexOf finds the item's own section object, since FilterSection keeps the
                // default identity equals.
                return sections.indexOf(filterItems.get(position).section);
            }

            @Override
            public Object[] getSections() {
                return sections.toArray();
            }

            @Override
            public int getPositionForSection(int section) {
                // A section index past the end gives -1.
                if (sections.size() <= section)
                    return -1;

                return sections.get(section).startPosition;
            }

            @Override
            public void configurePinnedHeader(View header, int position,
                    int alpha) {
                // set pinned header text and background color
                ((TextView) header.findViewById(R.id.header))
                        .setText(sections.get(getSectionForPosition(position)).title);

                // Example: alpha 128 gives 0x80000000, so the text becomes white at half opacity.
                int alphaValue = alpha << 24;
                ((TextView) header.findViewById(R.id.header))
                        .setTextColor(alphaValue | 0xFFFFFF);

                // & binds tighter than |, so this keeps the accent color's RGB and replaces its
                // alpha; with alpha 255 the accent is fully opaque.
                header.setBackgroundColor(alphaValue
                        | 0xFFFFFF
                        & getResources().getColor(
                                R.color.color_accent));
            }

            @Override
            protected void onPageRequested(int page) {

            }

            @Override
            protected void bindSectionHeader(
                    View header, int position, boolean visible) {
                // set pinned header visibility
                if (visible) {
                    // Shows the header only where the list asks for one, filling it with that
                    // position's section title in opaque white.
                    header.findViewById(R.id.header_container)
                            .setVisibility(View.VISIBLE);

                    TextView headerText = ((TextView) header
                            .findViewById(R.id.header));
                    headerText.setVisibility(View.VISIBLE);

                    FilterSection section = sections
                            .get(getSectionForPosition(position));
                    headerText.setTextColor(0xffffffff);
                    headerText.setText(section.title);
                } else {
                    header.findViewById(R.id.header_container)
                            .setVisibility(View.GONE);
                }
            }
        });

        // return view
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear) {
            // Set before clearing so that onPause does not save the old selected flags, still held
            // in filterItems, back over the cleared filters.
            clearRequested = true;
            filterStore.clearFilters();
            ((MobiAudit) getActivity()).showInbox(true);
        } else if (item.getItemId() == R.id.menu_apply) {
            submitFilters();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Every pause saves the current rows, so leaving the screen without Apply still keeps the
        // picks; after Clear, the flag skips one save and is then reset.
        if (!clearRequested) {
            filterStore.saveFilters(filterItems);
        } else {
            clearRequested = false;
        }

        super.onPause();
    }

    public class FilterComparator implements Comparator {
        public int compareByText(FilterItem first, FilterItem second) {
            // Orders by the visible text using String.compareTo, so uppercase letters sort before
            // lowercase.
            return first.label.toString().compareTo(second.label.toString());
        }

        @Override
        public int compare(Object object1, Object object2) {
            FilterItem first = (FilterItem) object1;
            FilterItem second = (FilterItem) object2;

            return compareByText(first, second);
        }
    }

    /**
     * section ties the row to its header; selected is toggled by taps and written out by
     * saveFilters.
     */
    public class FilterItem {
        public FilterSection section;
        public Spanned label;
        public String value;
        public boolean selected = false;
    }

    public class FilterSection {
        /**
         * filterKey names the group in the saved filter map; startPosition is the index of the
         * section's first row in filterItems, and itemCount is its number of rows.
         */
        public String filterKey;
        public int startPosition;
        public int itemCount;

        public String title;
    }

    /**
     * Registers this fragment with the hosting MobiAudit activity each time it resumes.
     */
    @Override
    public void onResume() {
        ((MobiAudit) getActivity()).filtersFragment = this;

        super.onResume();
    }

    @Override
    public int getPosition() {
        return 50;
    }
}
