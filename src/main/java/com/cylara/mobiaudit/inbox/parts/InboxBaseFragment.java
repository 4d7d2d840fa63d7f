/*
 * Base list fragment for the inbox views; it assumes its activity is MobiAudit, which every
 * callback casts to. onViewCreated draws the client, location and survey breadcrumbs from
 * StateNotifier's selection, registers this fragment, its swipe-refresh and its banners on the
 * activity, and wires the banner buttons to activity actions. onCreateOptionsMenu likewise hands
 * the filter badge to the activity. Survey row clicks go to the activity, while openSurvey checks
 * sync state, inbox membership and the certification and acceptance flags before showing a
 * StartSurveyDialog that answers through startSurvey. updateEmptyView picks the empty-inbox
 * message and buttons from profile and sync state.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.InboxActionListener;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.StateNotifier;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncManager;

public abstract class InboxBaseFragment extends ListFragment implements InboxActionListener {

	private static final String TAG = "com.cylara.mobiaudit.inbox.parts.b";

	private int mode = 0;

	private String translate(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	/**
	 * Menu titles come from LocalizationManager rather than the menu resource, so they follow the
	 * app's runtime language; this must run after inflation, or findItem returns null.
	 */
	private void updateMenuTitles(Menu menu) {
		menu.findItem(R.id.menu_sync).setTitle(translate("R.string.title_sync"));
		menu.findItem(R.id.menu_filters).setTitle(translate("R.string.title_filtes"));
	}

	/**
	 * The dialog reports the user's choice back to this fragment as its InboxActionListener.
	 */
	private void showStartSurveyDialog(Survey survey) {
		StartSurveyDialog dlg = new StartSurveyDialog();
		dlg.setSurvey(survey);
		dlg.setListener(this);
		dlg.show(getActivity().getSupportFragmentManager(), "START_SURVEY_DIALOG");
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Overwrites the layout's texts with translated strings; the view must contain every id listed
	 * here.
	 */
	protected void applyLabels(View view) {
		((TextView) view.findViewById(R.id.inbox_empty_message)).setText(translate("message_inbox_empty"));
		((Button) view.findViewById(R.id.button_add_profile)).setText(translate("title_add_profile"));
		((Button) view.findViewById(R.id.button_edit_profiles)).setText(translate("title_edit_profiles"));
		((Button) view.findViewById(R.id.button_demo_tour)).setText(translate("title_take_a_tour"));

		// Messages
		((TextView) view.findViewById(R.id.messageVersionConflictText)).setText(translate("title_version_conflict"));
		((TextView) view.findViewById(R.id.messageSyncErrorsText)).setText(translate("message_sync_error"));

		((Button) view.findViewById(R.id.messageVersionConflictButton)).setText(translate("button_resolve"));

		((Button) view.findViewById(R.id.messageSyncErrorsButton)).setText(translate("button_show"));

		((Button) view.findViewById(R.id.messageSubmitAllButtonHide)).setText(translate("button_hide"));

		((Button) view.findViewById(R.id.messageSubmitAllButton)).setText(translate("button_show"));
	}

	public void openSurvey(Survey survey) {
		// A survey that is currently syncing cannot be opened; when no survey is syncing the key
		// is null and equals is false.
		if (survey.getKey().equals(SyncManager.getInstance().syncingSurveyKey)) {
			return;
		}
		// Opening is silently refused when the profile has no inbox or its inbox no longer holds a
		// survey with this id.
		Inbox inbox = InboxManager.getInstance().getInbox(survey.getProfile().getId());
		if (inbox == null) {
			return;
		}
		if (inbox.getSurveyById(survey.getId()) == null) {
			return;
		}
		// Both warnings appear when both flags are set, and the start dialog is shown only when
		// neither flag is set.
		if (survey.isCertificationRequired()) {
			MessageDialog dlg = MessageDialog.newInstance();
			dlg.setTitle(translate("R.string.title_warning"));
			dlg.setMessage(translate("R.string.message_certification_required"));
			dlg.setButtonText(translate("R.string.button_ok"));
			dlg.show(getActivity().getSupportFragmentManager(), "SURVEY_CERTIFICATION_WARNING");
		}
		if (survey.isAcceptanceRequired()) {
			MessageDialog dlg = MessageDialog.newInstance();
			dlg.setTitle(translate("R.string.title_warning"));
			dlg.setMessage(translate("R.string.message_accept_required"));
			dlg.setButtonText(translate("R.string.button_ok"));
			dlg.show(getActivity().getSupportFragmentManager(), "SURVEY_ACCEPT_WARNING");
		}

		if (!survey.isCertificationRequired() && !survey.isAcceptanceRequired()) {
			showStartSurveyDialog(survey);
		}
	}

	/**
	 * Delegates with a null param; the three-argument form passes param straight on to the
	 * activity.
	 */
	public void startSurvey(Survey survey, boolean practice) {
		startSurvey(survey, practice, null);
	}

	public void startSurvey(Survey survey, boolean practice, String param) {
		((MobiAudit) getActivity()).startSurvey(survey, practice, param);
	}

	public int getMode() {
		return mode;
	}

	@Override
	public void onClick(View v) {
		// Rows keep their Survey in the view tag; clicks on other views, or on surveys without a
		// profile, are ignored, and the id of the clicked view picks the activity action.
		if (v.getTag() instanceof Survey) {
			Survey survey = (Survey) v.getTag();
			if (!(survey.getProfile() == null)) {
				if (v.getId() == R.id.surveySubmit) {
					((MobiAudit) getActivity()).openSurvey(survey);
				} else if (v.getId() == R.id.surveyAccept) {
					((MobiAudit) getActivity()).acceptSurvey(survey);
				} else if (v.getId() == R.id.buttonLocation) {
					((MobiAudit) getActivity()).openSurveyMap(survey);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Log.d(TAG, ("KO: onCreateOptionsMenu"));
		inflater.inflate(R.menu.inbox_fragment, menu);

		updateMenuTitles(menu);

		menu.findItem(R.id.menu_sync);

		// The filters item uses a custom action view, so its button needs its own click listener
		// and the badge TextView is looked up inside that view.
		MenuItem menuItem = menu.findItem(R.id.menu_filters);
		View view = MenuItemCompat.getActionView(menuItem);

		final MobiAudit activity = (MobiAudit) getActivity();

		ImageButton filtersButton = (ImageButton) view.findViewById(R.id.buttonFilters);
		filtersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MobiAudit) getActivity()).buttonClickFilters(v);
			}
		});

		// Hands the badge view to the activity and fills it with the current filter count, so
		// later count updates reach this menu.
		activity.pendingCountBadge = (TextView) view.findViewById(R.id.filtersBadge);
		activity.setPendingCount(StateNotifier.getInstance().getFilterCount());
		activity.refreshInboxBadge();
	}

	@Override
	public void onResume() {
		// Redraws the rows before resuming so that data changed while paused is shown; with no
		// adapter set there is nothing to refresh.
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		MobiAudit activity = null;

		setHasOptionsMenu(true);

		MobiAuditApplication.getInstance().refreshLocale();
		StateNotifier stateNotifier = StateNotifier.getInstance();

		TextView txt = (TextView) view.findViewById(R.id.breadcrumbs_text1);
		// Counts the visible breadcrumbs; the count decides whether the area and the two
		// separators are shown.
		int crumbCount = 0;
		if (stateNotifier.getSelectedClient() != null) {
			txt.setText(Html.fromHtml("<b>" + stateNotifier.getSelectedClient().getNameUnescaped() + "</b>"));
			txt.setVisibility(View.VISIBLE);
			crumbCount++;
		} else {
			txt.setVisibility(View.GONE);
		}

		txt = (TextView) view.findViewById(R.id.breadcrumbs_text2);
		if (stateNotifier.getSelectedLocation() != null) {
			txt.setText(Html.fromHtml("<b>" + stateNotifier.getSelectedLocation().getLocID() + "</b> - "
					+ stateNotifier.getSelectedLocation().getLocationUnescaped()));
			txt.setVisibility(View.VISIBLE);
			crumbCount++;
		} else {
			txt.setVisibility(View.GONE);
		}

		txt = (TextView) view.findViewById(R.id.breadcrumbs_text3);
		if (stateNotifier.getSelectedSurvey() != null) {
			txt.setText(Html.fromHtml("<b>" + stateNotifier.getSelectedSurvey().getNameUnescaped() + "</b>"));
			txt.setVisibility(View.VISIBLE);
			crumbCount++;
		} else {
			txt.setVisibility(View.GONE);
		}

		// The area is hidden when nothing is selected; sep1 shows from two crumbs and sep2 only
		// with all three. For example, client and survey selected without a location gives 2, so
		// sep1 shows and sep2 hides.
		if (crumbCount == 0) {
			view.findViewById(R.id.breadcrumbs_area).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.breadcrumbs_area).setVisibility(View.VISIBLE);
		}

		if (crumbCount > 1) {
			view.findViewById(R.id.breadcrumbs_sep1).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.breadcrumbs_sep1).setVisibility(View.GONE);
		}

		if (crumbCount > 2) {
			view.findViewById(R.id.breadcrumbs_sep2).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.breadcrumbs_sep2).setVisibility(View.GONE);
		}

		activity = (MobiAudit) getActivity();

		// The activity keeps this fragment and the views below as references so it can reach them
		// later; updateSyncNavStatus runs only after they are all set.
		activity.currentInboxPart = this;

		updateEmptyView();
		SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.color_accent),
				getResources().getColor(R.color.color_primary));
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			// Pull-to-refresh starts a sync through the activity.
			@Override public void onRefresh() {
				((MobiAudit) getActivity()).startSync();
			}
		});

		activity.swipeRefresh = swipeRefresh;
		activity.syncErrorsBanner = view.findViewById(R.id.messageSyncErrors);
		activity.conflictBanner = view.findViewById(R.id.messageVersionConflict);
		activity.submitAllBanner = view.findViewById(R.id.messageSubmitAll);

		activity.updateSyncNavStatus();

		((Button) view.findViewById(R.id.messageSyncErrorsButton)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				((MobiAudit) getActivity()).showSyncErrors();
			}
		});

		((Button) view.findViewById(R.id.messageSubmitAllButton)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				((MobiAudit) getActivity()).showSubmitAllDialog();
			}
		});

		((Button) view.findViewById(R.id.messageSubmitAllButtonHide)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				((MobiAudit) getActivity()).clearSubmitAll();
			}
		});

		((Button) view.findViewById(R.id.messageVersionConflictButton)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				((MobiAudit) getActivity()).onSyncClicked();
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	public void updateEmptyView() {
		final ProfileManager pm = ProfileManager.getInstance();
		final MobiAudit activity = (MobiAudit) getActivity();
		// Returns without changes when detached, where getActivity is null, or when the inbox
		// layout is not in the activity, where btEdit is not found.
		if (activity == null) {
			return;
		}
		// Views are looked up in the activity's whole hierarchy, not only this fragment's view.
		TextView txt = (TextView) activity.findViewById(R.id.inbox_empty_message);
		final Button btEdit = (Button) activity.findViewById(R.id.button_edit_profiles);
		final Button btAdd = (Button) activity.findViewById(R.id.button_add_profile);
		final Button btTour = (Button) activity.findViewById(R.id.button_demo_tour);

		if (btEdit == null) {
			return;
		}

		btEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProfileList();
			}
		});
		btAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showAddProfile();
			}
		});
		btTour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showTourModeDialog();
			}
		});
		// The tour button stays hidden in every branch below.
		btTour.setVisibility(View.GONE);

		// Order matters: having no profiles at all wins over having no active profile, which wins
		// over a running sync; only otherwise is the plain empty-inbox text shown.
		if (pm.getProfileCount() == 0) {
			txt.setText(translate("R.string.message_inbox_no_profile"));
			btAdd.setVisibility(View.VISIBLE);
			btEdit.setVisibility(View.GONE);
		} else if (pm.getActiveProfiles().size() == 0) {
			txt.setText(translate("R.string.message_active_profile"));
			btAdd.setVisibility(View.GONE);
			btEdit.setVisibility(View.VISIBLE);
		} else if (SyncManager.getInstance().syncing) {
			txt.setText(translate("R.string.message_syncronizing"));
			btAdd.setVisibility(View.GONE);
			btEdit.setVisibility(View.GONE);
			btTour.setVisibility(View.GONE);
		} else {
			// Collapses runs of spaces and trims the ends, e.g. "  No  surveys " becomes "No
			// surveys".
			txt.setText(translate("R.string.message_inbox_empty_no_tour_mode").replaceAll(" +", " ").trim());
			btAdd.setVisibility(View.GONE);
			btEdit.setVisibility(View.GONE);
		}
	}
}
