/*
 * Shows the shared StateNotifier survey list through a SurveyInboxAdapter and handles the cards'
 * actions. The adapter is registered with StateNotifier in onCreateView and removed in
 * onDestroyView, so it follows the view's lifetime. It becomes the list adapter only in
 * onViewCreated, after super.onViewCreated has run. Card clicks are dispatched by button id, and
 * phone and mail links start the dialer or a mail app.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.InboxActionListener;
import com.cylara.mobiaudit.model.StateNotifier;

/**
 * The survey inbox: the cards of the surveys of all active profiles.
 */
public class InboxFragment extends InboxBaseFragment implements InboxActionListener {

	private SurveyInboxAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.inbox_layout, container, false);
		applyLabels(view);
		adapter = new SurveyInboxAdapter(inflater, StateNotifier.getInstance().getSurveyList(), this);
		StateNotifier.getInstance().addDataChangeListener(adapter);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(adapter);
	}

	@Override
	public void onDestroyView() {
		// StateNotifier is a singleton, so without this the adapter would stay referenced and keep
		// being told of changes after its view is gone.
		StateNotifier.getInstance().removeDataChangeListener(adapter);
		super.onDestroyView();
	}

	/**
	 * The card buttons the base class leaves: the open buttons open the survey, the others go to
	 * the certifications or decline it.
	 */
	@Override
	public void onClick(View v) {
		// Views without a Survey tag are ignored here and never reach the base class.
		if (!(v.getTag() instanceof Survey)) {
			return;
		}
		Survey survey = (Survey) v.getTag();
		// The fragment must sit in a MobiAudit activity, or this cast fails.
		MobiAudit activity = (MobiAudit) getActivity();
		int id = v.getId();
		if (id == R.id.surveyOpen || id == R.id.surveyCreateNew || id == R.id.surveyOpenReturned) {
			openSurvey(survey);
		} else if (id == R.id.buttonCertOpen) {
			activity.openCertifications(survey.getProfile(), survey.getCertIDsCSV());
		} else if (id == R.id.declineButton) {
			activity.declineSurvey(survey);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void callPhone(String phone) {
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	@Override
	public void sendEmail(String to, String subject, String body) {
		// ACTION_SENDTO with a mailto: URI offers only apps that handle mail addresses.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(intent);
	}
}
