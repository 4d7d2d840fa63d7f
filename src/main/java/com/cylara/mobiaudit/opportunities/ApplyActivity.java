/*
 * Shows the opportunity application page, or a special page chosen by intent extras, in a WebView.
 * onCreate sets up the WebView, turns JavaScript alerts and confirms into native dialogs, sends
 * audio and video downloads to the video player and other downloads to DownloadManager, and
 * registers the JavaScript bridges. Quota reports for an inbox with quota support load a bundled
 * asset page with the quotas bridge. Every other case first fetches the identity alias in the
 * background and then builds a server URL from the profile URL, the extras and that alias.
 * onActivityResult passes result code 14 from request 44442 back to this activity's caller.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.LoadingDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.geofencing.ApplyActivityBackCheckJSStuff;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.util.StringUtil;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import java.util.Locale;

/**
 * Activity that shows the opportunity application page or a special page (back check, quota report, self assign)
 * in a web view.
 *
 */
public class ApplyActivity
	extends FragmentActivity
	{

	/**
	 * Defines the tag for the log - just needed to find out in the log the place where these records come from.
	 */
	protected final static String logTag = ApplyActivity.class.getName();

	/**
	 * Looked up from EXTRAKEY_PROFILE_ID in onCreate; it supplies the server base URL and is used
	 * by the background task and the quotas bridge.
	 */
	private Profile profile;

	WebView webView;

	/**
	 * Set at creation and when request 44442 returns 12, and cleared on every onResume.
	 */
	private boolean pendingResult;

	/**
	 * Created only on the non-asset path, while the identity alias is fetched.
	 */
	private ProgressDialog loadingDialog;

	private QuotasJSStuff quotasJsStuff;

	/**
	 * When true, the next onPause skips marking the app as backgrounded and resets the flag, so it
	 * applies only once.
	 */
	private boolean skipNextPauseHook;

	/**
	 * Chosen by the EXTRA_KET_SPECIAL_PAGE_TYPE extra, which defaults to BACK_CHECK when absent.
	 */
	public enum SpecialPageType
		{
		BACK_CHECK, QUOTA_REPORT_1, QUOTA_REPORT_2, SELF_ASSIGN
		}

	/**
	 * Keys are passed as "R.string.*" strings and looked up through LocalizationManager, not
	 * Android resources.
	 */
	private String translate(String key)
		{
		return LocalizationManager.getInstance().getString(key);
		}

	private void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
		{
		Request request = new Request(Uri.parse(url));
		String guessFileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
		if (guessFileName == null)
			{
			guessFileName = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')));
			}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessFileName);
		request.setMimeType(mimetype);
		// The finished file is visible to the media scanner, and the system notification stays
		// after the download completes.
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
		}

	/**
	 * The download URL goes in as filePath, so the player streams it rather than a local file.
	 * onActivityResult does not handle request code 10101, so the player's result is not acted on
	 * here.
	 */
	private void openVideoPlayer(String filePath, String userAgent, String contentDisposition, String mimetype, long contentLength)
		{
		Intent videoPlayerIntent = new Intent(this, VideoPlayerActivity.class);
		videoPlayerIntent.putExtra("filePath", filePath);
		videoPlayerIntent.putExtra("startTime", 0);
		videoPlayerIntent.putExtra("showMediaController", true);
		videoPlayerIntent.putExtra("mediaControllerAutoHide", false);
		videoPlayerIntent.putExtra("shouldHaveFF", true);
		videoPlayerIntent.putExtra("canBeStopped", true);
		videoPlayerIntent.putExtra("showInFullScreen", true);
		videoPlayerIntent.putExtra("showInImmersiveMode", false);
		videoPlayerIntent.putExtra("showLoading", true);
		videoPlayerIntent.putExtra("callback", (String)null);
		videoPlayerIntent.putExtra("whatToDoInTheEnd", "closeActivity");
		startActivityForResult(videoPlayerIntent, 10101);
		}

	/**
	 * Passes result code 14, with no data, on to this activity's caller, repeating the code
	 * received from request 44442.
	 */
	private void finishWithResult()
		{
		setResult(14);
		// and finish this activity
		finish();
		}

	/**
	 * Must run before loadUrl so that the page loaded next can reach the JSNativeQuotas bridge.
	 */
	private void setupQuotasInterface()
		{
		quotasJsStuff = new QuotasJSStuff(this, profile, webView);
		webView.addJavascriptInterface(quotasJsStuff, "JSNativeQuotas");
		}

	/**
	 * Reports failure through RESULT_OK plus EXTRAKEY_SUCCESS=false, so a caller must read the
	 * extra, not the result code.
	 */
	public void finishWithFailure()
		{
		Intent resultIntent = new Intent("RESULT_ACTION");
		resultIntent.putExtra("EXTRAKEY_SUCCESS", false);
		setResult(RESULT_OK, resultIntent);
		finish();
		}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Assumes the intent has extras. This flag later decides between a special page and the
		// apply URL, even though the type itself defaults to BACK_CHECK.
		boolean hasExtraSpecialPage = getIntent().getExtras().containsKey("EXTRA_KET_SPECIAL_PAGE");
		pendingResult = true;
		// Runs before any translate call so that dialog and toast texts use the current locale.
		MobiAuditApplication.getInstance().refreshLocale();

		Log.i(logTag, "SURVEY ACTIVITY LIVE: onCreate!");
		super.onCreate(savedInstanceState);
		Log.i(logTag, "APP CONTEXT: " + MobiAuditApplication.getAppContext().toString());
		setContentView(R.layout.survey_layout);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Pages are always fetched from the network, never from the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);

		// Remote WebView debugging is enabled only in debuggable builds and on API 19+, where the
		// method exists.
		if (MobiAuditApplication.isDebuggable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			WebView.setWebContentsDebuggingEnabled(true);

		webView.setWebChromeClient(new WebChromeClient()
			{

			// Renders the alert message as HTML. The JavaScript alert stays blocked until the
			// dialog is dismissed, which then confirms the result. Returning true tells the
			// WebView the alert was handled.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
				{
				AlertDialog.Builder builder = new AlertDialog.Builder(ApplyActivity.this);
				builder.setMessage(Html.fromHtml(message)).setCancelable(false).setNegativeButton(translate("R.string.button_ok"), null)
						.setTitle(translate("R.string.title_alert"));

				AlertDialog dialog = builder.create();
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
							{
							result.confirm();
							}
					});
				return true;
				}

			// OK confirms, so JavaScript confirm() returns true, and Cancel cancels it, so it
			// returns false. The dialog is not cancelable, so one of the two buttons always
			// settles the result.
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
				{
					new AlertDialog.Builder(ApplyActivity.this).setTitle(translate("R.string.title_confirm")).setMessage(message)
							.setPositiveButton(translate("R.string.button_ok"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
										{
										result.confirm();
										}
								}).setNegativeButton(translate("R.string.button_cancel"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
										{
										result.cancel();
										}
								}).setCancelable(false).create().show();
				return true;
				}
			});

		webView.setDownloadListener(new DownloadListener()
			{
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
					{
					if (mimetype != null && (mimetype.startsWith("audio") || mimetype.startsWith("video")))
						{
							openVideoPlayer(url, userAgent, contentDisposition, mimetype, contentLength);
					} else
						startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
					}
			});

		// Forces software layer rendering only on API 11 through 15.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
			try
				{
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				} catch (Exception e)
				{
				e.printStackTrace();
				}
			}

		webView.setFocusable(true);

		Intent i = getIntent();
		final String instanceId = i.getStringExtra("EXTRAKEY_INSTANCE_ID");
		final String profileId = i.getStringExtra("EXTRAKEY_PROFILE_ID");
		profile = ProfileManager.getInstance().getProfileById(profileId);
		// Both bridges are exposed to every page this WebView loads, under the names
		// MobiAuditApply and BackCheck.
		webView.addJavascriptInterface(new ApplyActivityJSStuff(this), "MobiAuditApply");
		webView.addJavascriptInterface(new ApplyActivityBackCheckJSStuff(this), "BackCheck");

		Bundle oppExtras = getIntent().getExtras();
		// valueOf throws IllegalArgumentException if the extra names no enum constant.
		final ApplyActivity.SpecialPageType specialPageType = ApplyActivity.SpecialPageType.valueOf(oppExtras.getString(
				"EXTRA_KET_SPECIAL_PAGE_TYPE", ApplyActivity.SpecialPageType.BACK_CHECK.name()));

		boolean quotasSupport = false;

		// The asset page is used only for QUOTA_REPORT_1/2 when the inbox for this profile reports
		// quota support.
		if ((specialPageType == ApplyActivity.SpecialPageType.QUOTA_REPORT_1 || specialPageType == ApplyActivity.SpecialPageType.QUOTA_REPORT_2)
				&& InboxManager.getInstance().getInbox(profileId).isQuotasSupport())
			{
			quotasSupport = true;
			}

		// quota reports of an inbox with quota support are shown from the local assets
		if (quotasSupport)
			{
			String specialPageUrl = null;

			final String clientId = oppExtras.getString("EXTRA_KET_CLIENT_ID");
			final String locationId = oppExtras.getString("EXTRA_KET_LOCATION_ID");
			final String familyId = oppExtras.getString("EXTRA_KET_FAMILY_ID");

			if (specialPageType == ApplyActivity.SpecialPageType.QUOTA_REPORT_1)
				{
				// The location id is HTML-unescaped before URL-encoding, so "A&amp;B" is encoded
				// as "A&B".
				specialPageUrl = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?"
						+ "clientid=%s&objType=L&objID=%s", StringUtil.urlEncode(clientId),
						StringUtil.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(locationId)));
				} else if (specialPageType == ApplyActivity.SpecialPageType.QUOTA_REPORT_2)
				{
				// Same page as QUOTA_REPORT_1, with the family id added as fid.
				specialPageUrl = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?"
						+ "clientid=%s&objType=L&objID=%s&fid=%s", StringUtil.urlEncode(clientId),
						StringUtil.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(locationId)), StringUtil.urlEncode(familyId));
				}

			setupQuotasInterface();
			webView.loadUrl(specialPageUrl);
		} else
			{
			// Any other case needs the identity alias from the server, fetched off the UI thread
			// while this dialog is up.
			loadingDialog = LoadingDialog.create(this, translate("R.string.message_loading"));
			loadingDialog.setCancelable(false);

			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
				{
					protected String doInBackground(Void... params)
						{
						OpportunitiesManager om = OpportunitiesManager.getInstance();
						profile.setCachedIdentityAlias(null);
						return om.getIdentityAlias(profile);
						}

					protected void onPostExecute(String result)
						{
						try
							{
							// Errors while closing the dialog are ignored so the result is still
							// handled.
							loadingDialog.dismiss();
							loadingDialog.hide();
							} catch (Exception e)
							{
							// ignored
							}
						// A null alias means the server could not be reached: a toast is shown and
						// the activity finishes without setting a result.
						if (null == result)
							{
							android.widget.Toast.makeText(
									ApplyActivity.this,
									translate("R.string.sync_unable_to_connect_to_server") + " \n"
											+ translate("R.string.sync_try_again"), android.widget.Toast.LENGTH_SHORT).show();
							finish();
							} else
							{
							String url = null;
							// QUOTA_REPORT cases reaching this switch belong to inboxes without
							// quota support, so they open the server page. Without the
							// special-page extra, the apply URL for instanceId is built instead.
							if (hasExtraSpecialPage)
								{
								Bundle backCheckExtras = getIntent().getExtras();
								ApplyActivity.SpecialPageType specialPageType = ApplyActivity.SpecialPageType
										.valueOf(backCheckExtras.getString("EXTRA_KET_SPECIAL_PAGE_TYPE",
												ApplyActivity.SpecialPageType.BACK_CHECK.name()));
								final String clientId = backCheckExtras.getString("EXTRA_KET_CLIENT_ID");
								final String locationId = backCheckExtras.getString("EXTRA_KET_LOCATION_ID");
								final String familyId = backCheckExtras.getString("EXTRA_KET_FAMILY_ID");

								switch (specialPageType)
									{
									case BACK_CHECK:
										// Each server URL starts from profile.getUrl(). The alias
										// is inserted as returned, without URL-encoding.
										url = String.format(Locale.US,
												"%s/document.asp?id=12380&MystClientID=%s&MystLocationStoreID=%s&IdentityAlias=%s",
												profile.getUrl(), StringUtil.urlEncode(clientId),
												StringUtil.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(locationId)), result);
										break;
									case QUOTA_REPORT_1:
										url = String.format(Locale.US,
												"%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&IdentityAlias=%s",
												profile.getUrl(), StringUtil.urlEncode(clientId),
												StringUtil.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(locationId)), result);
										break;
									case SELF_ASSIGN:
										url = String
												.format(Locale.US,
														"%s/document.asp?alias=ifield.clt.self.assign&clientId=%s&storeId=%s&identityAlias=%s",
														profile.getUrl(), StringUtil.urlEncode(clientId),
														StringUtil.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(locationId)),
														result);
										break;
									case QUOTA_REPORT_2:
										url = String.format(Locale.US,
												"%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&fid=%s&IdentityAlias=%s",
												profile.getUrl(), StringUtil.urlEncode(clientId),
												StringUtil.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(locationId)),
												StringUtil.urlEncode(familyId), result);
										break;
									}
								} else
								{
								// The instance id goes into the URL unencoded.
								url = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=%s&IdentityAlias=%s",
										profile.getUrl(), instanceId, result);
								}
							// the identity alias is masked in the log
							Log.w(logTag, url.replace(result, "***"));
							webView.loadUrl(url);
							}

						super.onPostExecute(result);
						}
				};

			// On API 11+ the task runs on the thread pool, so it is not queued behind other
			// AsyncTasks on the serial default executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				task.execute();
			}
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		// Each pause marks the app as backgrounded unless the one-shot skip flag is set.
		if (!skipNextPauseHook)
			{
			MobiAuditApplication.markBackgrounded();
			} else
			{
			skipNextPauseHook = false;
			}
		}

	@Override
	protected void onResume()
		{
		pendingResult = false;
		super.onResume();
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Only request 44442 is handled: 12 sets pendingResult and 14 finishes with the same code.
		// Other result codes, and results for other request codes such as 10101, are ignored here.
		if (requestCode == 44442)
			{
			if (resultCode == 12)
				{
				pendingResult = true;
				} else if (resultCode == 14)
				{
				finishWithResult();
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
		}
	}
