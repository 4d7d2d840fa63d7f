/*
 * Lists the profiles held by the ProfileManager singleton, one row each with username, short URL,
 * a status icon and an on/off switch. The fragment registers itself as the manager's change
 * listener when its view is built and clears that in onDestroyView. Change callbacks redraw the
 * adapter on the UI thread. A switch flip goes through toggleProfile unless a sync is running, in
 * which case a warning is shown and the row is redrawn. Row clicks and the add button hand control
 * to the hosting activity, which is cast to MobiAudit.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.common.PositionedFragment;
import com.cylara.mobiaudit.common.RefreshListener;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.sync.SyncManager;

public class ProfileListFragment extends ListFragment implements PositionedFragment, RefreshListener, ProfileManager.ChangeListener {

	private static final String TAG = ProfileListFragment.class.toString();

	private void applyMenuTitles(Menu menu) {
		MenuItem addProfileMenuItem = menu.findItem(R.id.menu_add_profile);
		addProfileMenuItem.setTitle(localize("R.string.button_add_profile"));
	}

	private void toggleProfile(CompoundButton buttonView) {
		// Both tags are attached to the switch in getView, so the switch passed here carries its
		// own row's profile and status icon.
		Profile profile = (Profile) buttonView.getTag(R.id.keyProfileListItem);
		ImageView imageView = (ImageView) buttonView.getTag(R.id.keyProfileListStatusImage);
		// The tagged profile may be stale, so the profile is toggled by id and the stored copy
		// comes back.
		profile = ProfileManager.getInstance().toggleActive(profile.getId());
		String messageKey = null;
		// Only deactivation calls into OpportunitiesManager, dropping that profile's rows there;
		// activation just changes the icon and message.
		if (profile.getActive()) {
			imageView.setImageResource(R.drawable.profile_active);
			messageKey = "R.string.profile_activated";
		} else {
			imageView.setImageResource(R.drawable.profile_deactived);
			OpportunitiesManager.getInstance().removeProfileRows(profile.getId());
			messageKey = "R.string.profile_deactivated";
		}
		showToast(localize(messageKey));
	}

	private void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((MobiAudit) getActivity()).showSettingsPage(ProfileManager.getInstance().getProfile(position).getId());
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public String getTitle() {
		return localize("R.string.title_profiles");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.profile_list_fragment, menu);
		MenuItem addProfileMenuItem = menu.findItem(R.id.menu_add_profile);
		// The menu item is inflated but hidden, so adding is normally done through the floating
		// action button set up in onCreateView.
		addProfileMenuItem.setVisible(false);
		applyMenuTitles(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The locale is refreshed before any localized text is read for this view.
		MobiAuditApplication.getInstance().refreshLocale();
		setHasOptionsMenu(true);
		LayoutInflater lil = LayoutInflater.from(getActivity());
		View view = lil.inflate(R.layout.settings_profiles_list, null);
		final ProfileManager profileManager = ProfileManager.getInstance();
		// Pairs with setListener(null) in onDestroyView, so each new view registers the fragment
		// again.
		profileManager.setListener(this);
		// The adapter keeps no list of its own and reads profileManager on every call, so
		// notifyDataSetChanged is enough to show changes.
		setListAdapter(new BaseAdapter() {
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			@Override
			public int getCount() {
				return profileManager.getProfileCount();
			}

			@Override
			public Object getItem(int position) {
				return profileManager.getProfile(position);
			}

			@Override
			public long getItemId(int position) {
				// The item id is the row position, not the profile id; onListItemClick resolves
				// the profile itself.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh row is inflated on every call and convertView is ignored, so no tag,
				// listener or disabled state carries over from another row.
				View view = layoutInflater.inflate(R.layout.settings_profiles_list_row, null);
				Profile profile = profileManager.getProfile(position);
				String urlShort = profile.getUrlShort();
				TextView title = (TextView) view.findViewById(R.id.profileListTitle);
				title.setText(profile.getUsername());
				TextView subtitle = (TextView) view.findViewById(R.id.profileListSubTitle);
				subtitle.setText(urlShort);
				ImageView imageView = (ImageView) view.findViewById(R.id.profileListImage);
				SwitchCompat s = ((SwitchCompat) view.findViewById(R.id.status_switch));
				if (profile.getActive()) {
					imageView.setImageResource(R.drawable.profile_active);
					s.setChecked(true);
				} else {
					imageView.setImageResource(R.drawable.profile_deactived);
					s.setChecked(false);
				}
				// A disabled switch is never re-enabled here, which holds only because each row is
				// newly inflated.
				if (MobiAuditApplication.isProfileSwitchingDisabled()) {
					s.setEnabled(false);
				}
				s.setTag(R.id.keyProfileListItem, profile);
				s.setTag(R.id.keyProfileListStatusImage, imageView);
				// The listener is attached after setChecked, so setting the initial state does not
				// trigger a toggle.
				s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (SyncManager.getInstance().syncing) {
							// Profiles cannot be toggled while a sync is running
							MessageDialog messageDialog = MessageDialog.newInstance();
							messageDialog.setTitle(localize("R.string.title_warning"));
							messageDialog.setMessage(localize("R.string.message_error_syncing"));
							messageDialog.setButtonText(localize("R.string.button_ok"));
							messageDialog.show(getActivity().getSupportFragmentManager(), "SYNCING_WARNING");
							// Redrawing rebuilds the row from the unchanged profile, which puts
							// the switch back to its stored position.
							notifyDataSetChanged();
							return;
						}
						toggleProfile(buttonView);
					}
				});
				return view;
			}
		});
		FloatingActionButton addProfileButton = (FloatingActionButton) view.findViewById(R.id.add_profile_button);
		addProfileButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MobiAudit) getActivity()).showAddProfile();
			}
		});
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_add_profile) {
			((MobiAudit) getActivity()).showAddProfile();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		// onCreateView registers this fragment again when its view comes back.
		ProfileManager.getInstance().setListener(null);
		super.onDestroyView();
	}

	@Override
	public int getPosition() {
		return 31;
	}

	@Override
	public void onProfilesChanged() {
		// getActivity() is null once the fragment is detached, and the callback may arrive off the
		// UI thread, hence the check and runOnUiThread.
		final FragmentActivity activity = getActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
			});
	}

}
