/*
 * Reads the current mailbox row once, wires an OppsSummaryJSStaff bridge holding that row's
 * profile, survey instance id and this fragment, and loads the summary page. The bridge calls
 * showSummary when the summary is ready. The apply button starts ApplyActivity for result, and
 * onActivityResult marks the row applied on success. The static summary fields are shared state
 * that outlives any single fragment.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.PositionedFragment;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

/**
 * Summary of the opportunity in MobiAuditApplication.currentMailboxRow: a page that asks the
 * OppsSummary bridge for the survey summary, and the button that applies for the opportunity.
 */
public class OpportunityDetailFragment extends Fragment implements PositionedFragment {

	/** The summary loaded last, and the survey and profile it belongs to. */
	public static String summarySurveyId;
	public static String summaryProfileId;
	public static String summaryXml;

	private MailboxRow row;
	private WebView webView;
	private Button applyButton;

	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The row is captured here; a later change to currentMailboxRow does not reach this
		// fragment.
		row = MobiAuditApplication.currentMailboxRow;
		View view = inflater.inflate(R.layout.opportunity_detail, container, false);

		OppsSummaryJSStaff summary = new OppsSummaryJSStaff();
		summary.profile = row.getProfile();
		summary.surveyId = row.getSurveyInstanceId();
		summary.oppFragment = this;

		webView = (WebView) view.findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// Registered before loadUrl so the page's script finds OppsSummary once it runs.
		webView.addJavascriptInterface(summary, "OppsSummary");
		webView.loadUrl("file:///android_asset/wwwOpps/summary.html");

		applyButton = (Button) view.findViewById(R.id.buttonApply);
		applyButton.setText(localize("R.string.button_apply"));
		// A row already applied for shows no button.
		applyButton.setVisibility(row.getApplyed() ? View.GONE : View.VISIBLE);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent applyIntent = new Intent(getActivity(), ApplyActivity.class);
				applyIntent.putExtra("EXTRAKEY_INSTANCE_ID", row.getSurveyInstanceId());
				applyIntent.putExtra("EXTRAKEY_PROFILE_ID", row.getProfileId());
				// Request code 34449 is matched again in onActivityResult.
				startActivityForResult(applyIntent, 34449);
			}
		});
		return view;
	}

	/**
	 * Tells the page that the summary is ready; the page reads it through getTheSummaryString.
	 * May be called from the script bridge's thread.
	 */
	void showSummary(String xml) {
		// post moves the page call onto the WebView's thread, since the bridge may call from
		// another thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:showSummary()");
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result carrying EXTRAKEY_SUCCESS true counts. A cancelled apply, which has no
		// data, or a failed one leaves the button as it is.
		if (requestCode == 34449 && data != null && data.getBooleanExtra("EXTRAKEY_SUCCESS", false)) {
			row.setApplyed(true);
			applyButton.setVisibility(View.GONE);
			Toast.makeText(getActivity(), localize("R.string.oppo_apply_success_toast"), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public String getTitle() {
		return localize("R.string.title_open_opportunities");
	}

	@Override
	public int getPosition() {
		return 21;
	}
}
