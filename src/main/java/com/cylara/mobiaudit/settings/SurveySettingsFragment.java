/*
 * Binds each control to a key in the default shared preferences. Two boolean settings go through
 * bindCheckBox. Geofencing is stored as the string on or off. The display spinner lists the values
 * array with one localized label per value. Every listener writes with commit, which stores the
 * value before returning, so a change is kept even if the screen closes right after.
 */
package com.cylara.mobiaudit.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.PositionedFragment;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.userguides.UserGuides;

import java.util.Arrays;

/**
 * The survey settings: navigation by swipes, the display mode of the survey, geofencing of
 * opportunities and inbox notifications. Each change is stored at once.
 */
public class SurveySettingsFragment extends Fragment implements PositionedFragment {

	private SharedPreferences prefs;

	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		View view = inflater.inflate(R.layout.survey_settings, container, false);

		// Both boolean settings count as on when never stored.
		bindCheckBox(view, R.id.prefSwipes, "R.string.title_settings_swipes",
				prefs.getBoolean("pref_swipes", true), "pref_swipes");
		bindCheckBox(view, R.id.prefInboxNotifications, "R.string.title_settings_inbox_notification",
				prefs.getBoolean("pref_inbox_notifications", true), "pref_inbox_notifications");
		CheckBox geofencing = (CheckBox) view.findViewById(R.id.prefGeofencing);
		geofencing.setText(localize("R.string.title_settings_geofencing"));
		// Stored as a string, not a boolean. The default comes from a string resource, and any
		// value other than on shows unchecked.
		geofencing.setChecked("on".equals(prefs.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default))));
		geofencing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Writes on or off, matching how the value is read above.
				prefs.edit().putString("pref_oo_geofencing", checked ? "on" : "off").commit();
			}
		});

		// Final so the listener can map a position back to its stored value; labels[i] belongs to
		// values[i].
		final String[] values = getResources().getStringArray(R.array.pref_survey_display_values);
		String[] labels = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// The label key is built from the value: a value v uses
			// R.string.title_settings_display_v.
			labels[i] = localize("R.string.title_settings_display_" + values[i]);
		}
		((TextView) view.findViewById(R.id.prefSurveyDisplayLabel)).setText(localize("R.string.title_settings_display"));
		Spinner display = (Spinner) view.findViewById(R.id.prefSurveyDisplay);
		display.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels));
		// An unknown stored value gives index -1, which Math.max turns into the first entry.
		display.setSelection(Math.max(0, Arrays.asList(values).indexOf(
				prefs.getString("pref_survey_display", getString(R.string.pref_survey_display_default)))));
		// The spinner may report its initial selection to this listener, which stores the shown
		// value again. For an unknown stored value, that replaces it with values[0].
		display.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				prefs.edit().putString("pref_survey_display", values[position]).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return view;
	}

	/**
	 * Wires one boolean preference: the localized label, the initial state, and a listener that
	 * writes the key on each change.
	 */
	private void bindCheckBox(View root, int id, String label, boolean checked, final String key) {
		CheckBox box = (CheckBox) root.findViewById(id);
		box.setText(localize(label));
		box.setChecked(checked);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				prefs.edit().putBoolean(key, isChecked).commit();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, R.id.menu_help, Menu.NONE, localize("R.string.title_settings_help"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the settings guide; other items fall through to the default handling.
		if (item.getItemId() == R.id.menu_help) {
			UserGuides.getSurveySettingsGuide().show(getFragmentManager(), "dialog");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getTitle() {
		return localize("R.string.title_survey_settings");
	}

	@Override
	public int getPosition() {
		return 32;
	}
}
