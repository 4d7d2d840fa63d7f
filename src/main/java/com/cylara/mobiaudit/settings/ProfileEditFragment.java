/*
 * Looks up the profile by the id argument, fills the fields and binds the server spinner. Saving
 * builds a fresh Profile from the fields. A new profile gets a random UUID and is added. An edited
 * one replaces the old one under the same id, keeping the settings this screen does not show.
 * After either, the MobiAudit host activity is asked to sync. The title and the save path both
 * depend on whether a profile was found.
 */
package com.cylara.mobiaudit.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.PositionedFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.userguides.UserGuides;
import com.cylara.mobiaudit.util.HttpFetcher;

import java.util.UUID;

/**
 * Adds a profile, or edits the one given by ARG_PROFILE_ID: user, password and server URL. Saving
 * returns to the inbox and syncs it.
 */
public class ProfileEditFragment extends Fragment implements PositionedFragment {

	private Profile profile;
	private EditText username;
	private EditText password;
	private EditText url;

	/**
	 * The id travels in the arguments, so it survives recreation of the fragment. A null id opens
	 * the add screen.
	 */
	public static ProfileEditFragment newInstance(String profileId) {
		ProfileEditFragment fragment = new ProfileEditFragment();
		Bundle args = new Bundle();
		args.putString("ARG_PROFILE_ID", profileId);
		fragment.setArguments(args);
		return fragment;
	}

	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// When no profile is found, profile stays null and the screen adds a new one on save.
		profile = ProfileManager.getInstance().getProfileById(getArguments().getString("ARG_PROFILE_ID"));
		View view = inflater.inflate(R.layout.profile_edit, container, false);
		username = (EditText) view.findViewById(R.id.profileUsername);
		password = (EditText) view.findViewById(R.id.profilePassword);
		url = (EditText) view.findViewById(R.id.profileURL);
		username.setHint(localize("R.string.hint_username"));
		password.setHint(localize("R.string.hint_password"));
		if (profile != null) {
			username.setText(profile.getUsername());
			password.setText(profile.getPassword());
			url.setText(profile.getUrl());
		}
		// Passes the current server URL, or null when adding.
		new UrlSpinnerBinder().bindUrlSpinner(view, this, profile == null ? null : profile.getUrl());

		Button save = (Button) view.findViewById(R.id.buttonSave);
		save.setText(localize("R.string.button_save"));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		return view;
	}

	/**
	 * Must run while attached to a MobiAudit activity, since it casts getActivity() at the end.
	 */
	void save() {
		// The user name is trimmed, but the password is kept exactly as typed, spaces included.
		String user = username.getText().toString().trim();
		String pass = password.getText().toString();
		// the profile keeps the server its requests reach (a fixed host may be pointed elsewhere)
		String server = new HttpFetcher().setUrl(url.getText().toString().trim()).getUrl();
		ProfileManager pm = ProfileManager.getInstance();
		if (profile == null) {
			Profile added = new Profile(user, pass, server);
			added.setId(UUID.randomUUID().toString());
			pm.addProfile(added);
		} else {
			// A new object replaces the old one, so the id, active flag, MAJ flag and geotracking
			// password are copied over, or they would be lost.
			Profile changed = new Profile(user, pass, server, profile.isMAJ());
			changed.setId(profile.getId());
			changed.setActive(profile.getActive());
			changed.setGeoTrackingDBPassword(profile.getGeoTrackingDBPassword());
			pm.replaceProfile(profile.getId(), changed);
		}
		((MobiAudit) getActivity()).autoSync(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, R.id.menu_help, Menu.NONE, localize("R.string.title_profile_instructions"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the help item is handled here; other items go to the default handling.
		if (item.getItemId() == R.id.menu_help) {
			UserGuides.getProfileGuide().show(getFragmentManager(), "dialog");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getTitle() {
		// The title follows the mode chosen when the profile was looked up.
		return localize(profile == null ? "R.string.title_add_profile" : "R.string.title_edit_profile");
	}

	@Override
	public int getPosition() {
		return 31;
	}
}
