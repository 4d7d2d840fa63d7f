/*
 * JavaScript bridge for the opportunity detail page, supplying localized strings and the survey
 * summary XML. getSummaryXML reuses XML held in static fields of OpportunityDetailFragment when
 * the survey and profile match. Otherwise it posts the profile credentials to GetSurveyXML.asp in
 * the background, stores the reply in those statics and passes it to oppFragment.showSummary.
 * profile, surveyId and oppFragment must be set before the page calls in.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.common.LoadingDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtil;

import java.util.Locale;

/**
 * This class handles the JS interface that supplies the survey summary XML of an opportunity
 */
public class OppsSummaryJSStaff
	{

	/**
	 * Set by whoever creates the bridge, and read when the page calls getSummaryXML.
	 */
	public Profile profile;
	public String surveyId;

	private ProgressDialog loadingDialog;

	OpportunityDetailFragment oppFragment;

	private String getMyString(String stringId)
		{
		return LocalizationManager.getInstance().getString(stringId);
		}

	/**
	 * Any lookup exception is returned to the page as an empty string.
	 */
	@JavascriptInterface
	public String getStringFromRes(String name)
		{
		try
			{
			return getMyString(name);
		} catch (Exception ignore)
			{
			}
		return "";
		}

	@SuppressLint("NewApi")
	@JavascriptInterface
	public void getSummaryXML()
		{
		// the summary loaded last time is reused for the same survey and profile
		if (surveyId.equals(OpportunityDetailFragment.summarySurveyId)
				&& profile.getId().equals(OpportunityDetailFragment.summaryProfileId))
			{
			// Cache hit: the stored XML is shown without a network request.
			oppFragment.showSummary(OpportunityDetailFragment.summaryXml);
		} else
			{
			loadingDialog = LoadingDialog.create(oppFragment.getActivity(), getMyString("R.string.message_loading"));
			// Cancelling with the back key triggers the activity's back press. A touch outside
			// does not cancel the dialog.
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
						{
						oppFragment.getActivity().runOnUiThread(new Runnable()
							{

								public void run()
									{
									oppFragment.getActivity().onBackPressed();
									}
							});
						}
				});

			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void... params)
						{
						HttpFetcher fetcher = new HttpFetcher();
						fetcher.setUrl(String.format(Locale.US, "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s", profile.getUrl(), surveyId));
						fetcher.setBody(String.format(Locale.US, "username=%s&password=%s&compressed=false&onlysummary=true",
								StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword())));
						// A null result marks a failed fetch and is handled below.
						String result = fetcher.postTextWithRetry();
						OpportunityDetailFragment.summaryXml = result;
						// a failed download is not kept, so the next request downloads the summary again
						OpportunityDetailFragment.summarySurveyId = result != null ? surveyId : null;
						// The profile id is stored even on failure, but the null survey id stops
						// the cache check from matching.
						OpportunityDetailFragment.summaryProfileId = profile.getId();
						return result;
						}

					@Override
					protected void onPostExecute(String result)
						{
						try
							{
							loadingDialog.dismiss();
							loadingDialog.hide();
							} catch (Exception ignore)
							{
							}
						// On failure showSummary receives null.
						oppFragment.showSummary(result);
						super.onPostExecute(result);
						}
				};

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				task.execute();
			}
		}

	@JavascriptInterface
	public String getTheSummaryString()
		{
		// Returns whatever was stored last, which may be null or belong to another survey.
		return OpportunityDetailFragment.summaryXml;
		}
	}
