/*
 * Fills one inbox row from a Survey: the id with a caller-given prefix, a timestamp, Submit and
 * Accept buttons, a progress indicator while submitting, an interview-status label and custom
 * properties. The inbox fragment is wired as the click listener of both buttons. Each button
 * carries its survey as its tag, so one listener can tell the rows apart.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;

import java.util.List;

public abstract class SurveyInboxItem extends InboxItemBase {

	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}
	
    /**
     * The submitting button gets the same Submit label as the submit button.
     */
    protected void bindSurveyButtons(View v) {
    	((Button)v.findViewById(R.id.surveySubmit)).setText(localize("R.string.button_submit"));
    	((Button)v.findViewById(R.id.surveyAccept)).setText(localize("R.string.button_accept"));
    	((Button)v.findViewById(R.id.surveySubmitting)).setText(localize("R.string.button_submit"));
    }
	
	protected void bindSurveyItem(View view, Survey survey, InboxBaseFragment inboxFragment, String prefix) {

		TextView projectTitle = (TextView) view.findViewById(R.id.projectTitle);
		TextView projectSubTitle = (TextView) view.findViewById(R.id.projectSubTitle);
		TextView customProperties = (TextView) view.findViewById(R.id.customProperties);
		
		projectTitle.setText(Html.fromHtml(prefix + survey.getIdForInbox()));		
		projectSubTitle.setText(Html.fromHtml(survey.getTimestampString()));		

		Button btnSubmit = (Button)view.findViewById(R.id.surveySubmit);
		Button btnAccept = (Button)view.findViewById(R.id.surveyAccept);
		View actionsSeparator = view.findViewById(R.id.actions_separator);

		boolean actionsAdded = false;
		
		View submittingProgress = view.findViewById(R.id.submittingProgress);
		
		// Submit shows only when the survey isn't already submitting and is either "complete" or
		// allowed to be sent incomplete with a non-empty status. Example: stat "open" with
		// allowSendIncomplete "1" shows it; stat "" or allowSendIncomplete "0" hides it.
		if (survey.getStat() != null && 
			(survey.getStat().equals("complete") || ("1".equals(survey.getAllowSendIncomplete()) && !"".equals(survey.getStat()))) && 
			!survey.submitting) {
			btnSubmit.setVisibility(View.VISIBLE);
			btnSubmit.setOnClickListener(inboxFragment);
			btnSubmit.setTag(survey);
			actionsAdded = true;
		} else {
			btnSubmit.setVisibility(View.GONE);
		}
		// Each view is set visible or gone in both branches, so the row's final state depends only
		// on this survey, whatever the view showed before.
		if (survey.submitting) {
			submittingProgress.setVisibility(View.VISIBLE);
		} else {
			submittingProgress.setVisibility(View.GONE);
		}
		if (survey.isAcceptanceRequired()) {
			btnAccept.setVisibility(View.VISIBLE);
			btnAccept.setOnClickListener(inboxFragment);
			btnAccept.setTag(survey);
			actionsAdded = true;
		} else {
			btnAccept.setVisibility(View.GONE);
		}
		// The separator shows when at least one of Submit or Accept is visible.
		if (actionsAdded) {
			actionsSeparator.setVisibility(View.VISIBLE);
		} else {
			actionsSeparator.setVisibility(View.GONE);
		}

		TextView interviewStatus = (TextView) view.findViewById(R.id.interviewStatus);
		String work = survey.getWork();
		// The status label appears only when work is "1". If getSaved is true,
		// isShouldSubmitOnCompleted chooses between the completed and suspended not-uploaded
		// labels; otherwise the suspended-uploaded label is used.
		if ("1".equals(work)) {
			String status;
			if (survey.getSaved()) {
				status = survey.isShouldSubmitOnCompleted() ? "R.string.label_status_completed_not_uploaded" : "R.string.label_status_suspended_not_uploaded";
			} else {
				status = "R.string.label_status_suspended_uploaded";
			}
			interviewStatus.setText(localize(status));
			interviewStatus.setVisibility(View.VISIBLE);
		} else {
			interviewStatus.setVisibility(View.GONE);
		}
		
		List<CustomProperty> props = survey.getCustomProperties();
		// Properties show only when the list is non-empty and the formatted string is non-null;
		// every other case hides the view.
		if (props != null && props.size() > 0) {
			String propsStr = survey.getCustomPropertiesString();
			if (propsStr != null) {
				customProperties.setVisibility(View.VISIBLE);
				customProperties.setText(Html.fromHtml(propsStr));
			} else {
				customProperties.setVisibility(View.GONE);			
			}
		} else {
			customProperties.setVisibility(View.GONE);
		}
	}	
	
}
