/*
 * Shows the active profiles from ProfileManager as a list, one row per profile with its username
 * and short URL; tapping a row opens that profile's certifications or, for the "my pay" navigation
 * argument, its pay view. onCreateView registers the fragment as the manager's change listener and
 * copies the active profiles into the profiles field, which the adapter and click handler index
 * into. onProfilesChanged replaces that copy on the UI thread and notifies the adapter, and
 * onDestroyView clears the listener. The title follows the same NAV_ITEM_PARAM check as the click
 * handler.
 */
package com.cylara.mobiaudit.certifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.PositionedFragment;
import com.cylara.mobiaudit.common.RefreshListener;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;

import java.util.ArrayList;

public class CertificationsProfilesFragment extends ListFragment implements PositionedFragment,RefreshListener,
		ProfileManager.ChangeListener {

	private static final String logTag = CertificationsProfilesFragment.class
			.toString();

	/**
	 * Copy of the active profiles taken in onCreateView and replaced in onProfilesChanged; row
	 * positions from the adapter index into it.
	 */
	private ArrayList<Profile> profiles;

	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		MobiAudit act = (MobiAudit)getActivity();

		Profile p = profiles.get(position);
		
		Bundle bundle = getArguments();
		// Without arguments or without NAV_ITEM_PARAM a tap opens certifications; when the key
		// holds any value other than 9, neither action runs.
		if ( bundle==null || !bundle.containsKey("NAV_ITEM_PARAM"))
		{
			act.openProfileCertifications(p);			
		}
		else
		{
			// 9 is the "my pay" navigation item
			if ( 9 == bundle.getInt("NAV_ITEM_PARAM") )
			{
				act.showMyPay(p);			
			}				
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public String getTitle() {
		
		// Default title; for example NAV_ITEM_PARAM 9 switches it to "title_my_pay", while any
		// other value keeps this key.
		String key = "title_certifications"; 
			
		Bundle bundle = getArguments();
		if ( bundle!=null && bundle.containsKey("NAV_ITEM_PARAM") )
		{
			if ( 9 == bundle.getInt("NAV_ITEM_PARAM") )
				key = "title_my_pay";
		}				
		
		return localize(key);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		MobiAuditApplication.getInstance().refreshLocale();
		
		setHasOptionsMenu(true);

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.certifications_profiles_list, null);

		final ProfileManager pmanager = ProfileManager.getInstance();
		// Registering before reading the list means any later change reaches onProfilesChanged,
		// which refreshes this copy.
		pmanager.setListener(this);
		profiles = pmanager.getActiveProfiles();

		setListAdapter(new BaseAdapter() {

			LayoutInflater myInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			@Override
			public int getCount() {
				return profiles.size();
			}

			@Override
			public Object getItem(int position) {
				return pmanager.getActiveProfiles()
						.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// A new row view is inflated for every call, so convertView is replaced rather
				// than reused.
				convertView = myInflater.inflate(
						R.layout.certifications_profiles_list_row, null);
				String title = "";
				String subtitle = "";

				Profile p = profiles.get(position);
				subtitle = p.getUrlShort();
				title = p.getUsername();

				((TextView) convertView.findViewById(R.id.profileListTitle))
						.setText(title);
				((TextView) convertView.findViewById(R.id.profileListSubTitle))
						.setText(subtitle);
				return convertView;
			}
		});

		return view;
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
		FragmentActivity activity = getActivity();
		// Once the fragment is detached there is no activity to post to, so the change is dropped;
		// the next onCreateView reads the list again.
		if (activity == null)
			return;
		// The field swap and notifyDataSetChanged run together on the UI thread, so the adapter's
		// count and rows come from the same list.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ProfileManager pmanager = ProfileManager.getInstance();
				profiles = pmanager.getActiveProfiles();
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
		});
	}
}
