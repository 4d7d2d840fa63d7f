/*
 * Hosts a WebView that shows either a URL or inline HTML, optionally behind a session built from a
 * profile's cookies. onCreateView reads the arguments, picks a profile, registers a JavaScript
 * bridge under "MobiAuditJobs", then either syncs the profile or loads content directly. On the
 * session path, syncProfile fetches in the background, and its result leads to loadWithSession,
 * which copies the first matching unexpired cookie into the WebView and loads the URL. Failures
 * show a toolbar message with retry and, for some profiles, logout. The fragment also answers
 * WebView file-chooser requests and routes the activity result back to the waiting callback; once
 * blanked is set, late sync results are dropped.
 */
package com.cylara.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.api.msp.MspRecord;
import com.cylara.common.msp.MspParser;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.PositionedFragment;
import com.cylara.mobiaudit.common.RefreshListener;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.survey.ImagePicker;
import com.cylara.mobiaudit.survey.SurveyAudioAttachment;
import com.cylara.mobiaudit.sync.SyncApi;
import com.cylara.mobiaudit.util.intent.IntentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class WebFragment extends Fragment implements PositionedFragment, RefreshListener {
	private String title;
	private String url;
	private boolean sessionNeeded;
	private String fragmentName;
	private String htmlContent;

	private WebView webView;
	private ProgressBar progressBar;
	private WebAppInterface jsBridge;

	private MenuItem closeMenuItem;
	private View rootView;
	private ToolbarController toolbarController;
	private Profile profile;
	private View loadingMask;
	private TextView loadingMessage;
	private MobiAudit activity;
	private Uri cameraUri;
	private Uri audioUri;
	/**
	 * Set by clearWebView and never reset here; syncProfile's result handler and applyCookie check
	 * it so that a blanked view stays blank.
	 */
	private boolean blanked;

	/**
	 * State for isRapidRetry: the time of the previous retry and how many retries in a row fell
	 * within two minutes of the one before.
	 */
	private Date lastRetryTime;
	private int retryCount;
	private String profileId;

	/**
	 * Callbacks waiting on the file chooser; deliverFileUri serves whichever is set, preferring
	 * the array form, then clears it so each request is answered at most once.
	 */
	private ValueCallback<Uri> filePathCallback;
	private ValueCallback<Uri[]> filePathCallbackMulti;

	/**
	 * Position reported by getPosition, read from ARG_FRAGMENT_ORDER with a default of 20.
	 */
	private int order;

	/**
	 * requestCode is not checked, so any result that arrives while a callback is waiting is
	 * treated as a chooser result. The order of preference is the returned data URI, then the
	 * prepared camera file if it exists, then the prepared audio file; anything else cancels.
	 */
	private void handleFileResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			cancelFileChooser();
			return;
		}

		if (data != null && data.getData() != null) {
			deliverFileUri(data.getData());
			return;
		}

		// When the result carries no data URI, the prepared camera file only exists if a capture
		// app wrote to it. Its existence is therefore the sign that a photo was taken.
		if (cameraUri != null) {
			try {
				String cameraPath = cameraUri.getPath();
				if (new File(cameraPath).exists()) {
					deliverFileUri(cameraUri);
					return;
				}
			} catch (Exception e) {
				cancelFileChooser();
				e.printStackTrace();
				return;
			}
		}

		if (audioUri != null) {
			try {
				String audioPath = audioUri.getPath();
				if (new File(audioPath).exists()) {
					deliverFileUri(audioUri);
					return;
				}
			} catch (Exception ex) {
				cancelFileChooser();
				ex.printStackTrace();
				return;
			}
		}

		cancelFileChooser();
	}

	/**
	 * A null uri answers the array callback with null, which the WebView takes as a cancelled
	 * choice. cameraUri is reset only when a callback was actually served.
	 */
	private void deliverFileUri(Uri uri) {
		if (filePathCallbackMulti != null) {
			if (uri != null)
				filePathCallbackMulti.onReceiveValue(new Uri[] { uri });
			else
				filePathCallbackMulti.onReceiveValue(null);
			filePathCallbackMulti = null;
		} else if (filePathCallback != null) {
			filePathCallback.onReceiveValue(uri);
			filePathCallback = null;
		} else {
			return;
		}
		cameraUri = null;
	}
	
	private void localizeToolbar(View toolbar) {
		toolbarController.setMessage(getLocalizedString("ma_message_no_connection"));
		toolbarController.setLogoutText(getLocalizedString("ma_maj_button_logout"));
		toolbarController.setRetryText(getLocalizedString("ma_maj_button_retry"));
	}

	/**
	 * The fetch runs off the main thread, and onPostExecute runs on it. A response containing the
	 * exact authentication-failure XML shows the wrong-password message and then the logout
	 * button. Any other response is parsed; a parse exception falls through to the no-connection
	 * message.
	 */
	private void syncProfile(final Profile profile) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return SyncApi.fetchMspList(profile);
			}

			@Override
			protected void onPostExecute(String result) {
				if (blanked)
					return;
				if (result != null) {
					if (result.contains("<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>")) {
						showError(getLocalizedString("ma_sync_wrong_password"));
						enableLogoutButton();
					} else {
						try {
							MspParser parser = MspParser.parse(result);
							ArrayList<MspRecord> mspRecords = parser.getRecords();
							ProfileManager.getInstance().updateIdentityAlias(
									parser.getAlias());
							if (profile.isMAJ()) {
								ProfileManager.getInstance().syncProfiles(
										mspRecords);
							}
							// Passing false means that if no cookie is found now, no further sync
							// is started. This stops sync and load from calling each other without
							// end.
							loadWithSession(false);
							super.onPostExecute(result);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
						showNoConnection();
					}
				} else {
					showNoConnection();
				}
				super.onPostExecute(result);
			}
		};

		// From Honeycomb on, execute() uses a serial executor, so the thread pool lets this fetch
		// run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

	}

	/**
	 * Only name=value is written, under the profile's URL. Flushing or syncing first makes the
	 * cookie visible to the WebView before the load. A null url loads an empty string.
	 */
	private void applyCookie(Profile profile, Cookie cookie) {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieStr = cookie.getName() + "=" + cookie.getValue();
		cookieManager.setCookie(profile.getUrl(), cookieStr);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			cookieManager.flush();
		else
			CookieSyncManager.getInstance().sync();
		webView.loadUrl(url == null ? "" : url);
		if (blanked)
			clearWebView();
	}

	@SuppressWarnings("deprecation")
	private Cookie findSessionCookie(Profile profile) {
		String urlStr = profile.getUrl().replaceFirst("^https?://", "").toLowerCase();
		Cookie result = null;
		CookieStore cookieStore = profile.getCookieStore();
		if (cookieStore == null)
			return result;
		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			if (urlStr.startsWith(cookie.getDomain())) {
				if (!cookie.isExpired(new Date())) {
					result = cookie;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * With refresh true and no usable cookie, a full profile sync runs. With false and no cookie,
	 * nothing further happens after the loading mask is shown.
	 */
	private void loadWithSession(boolean refresh) {
		hideMessageBar();
		showLoading();
		if (profile == null) {
			showNoConnection();
			return;
		}
		Cookie cookie = findSessionCookie(profile);
		if (cookie != null) {
			applyCookie(profile, cookie);
		} else if (refresh) {
			syncProfile(profile);
		}
	}

	/**
	 * Always hides the logout button. Callers that want it visible, such as the
	 * authentication-failure branch, call enableLogoutButton afterwards.
	 */
	private void showError(String string) {
		hideLoadingMask();
		toolbarController.setMessage(string);
		toolbarController.show();
		toolbarController.setLogoutVisible(false);
	}

	private String getLocalizedString(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	/**
	 * Unlike loadWithSession, this skips any cookie already stored and always runs a fresh sync.
	 */
	public void reloadSession() {
		hideMessageBar();
		showLoading();
		if (profile == null) {
			showNoConnection();
			return;
		}
		syncProfile(profile);
	}

	/**
	 * url takes precedence over htmlContent; if both are null, nothing loads.
	 */
	private void loadContentFallback() {
		if (url != null)
			webView.loadUrl(url);
		else if (htmlContent != null)
			webView.loadData(htmlContent, "text/html", null);
	}

	/**
	 * Only profiles whose isMAJ() is true get a logout button.
	 */
	@SuppressWarnings("deprecation")
	private void enableLogoutButton() {
		if (profile == null)
			return;
		else if (profile.isMAJ()) {
			toolbarController.setLogoutVisible(true);
		}
	}

	private void hideMessageBar() {
		toolbarController.hide();
	}

	/**
	 * The main intent is a generic openable-content picker; camera image, video capture, image
	 * pick, audio pick and audio recording are added as extra choices. cameraUri and audioUri are
	 * created before launch so handleFileResult can later check whether those files were written,
	 * and each call replaces them.
	 */
	private void openFileChooser() {
		Intent fileSelectIntent = new Intent(Intent.ACTION_GET_CONTENT);
		fileSelectIntent.addCategory(Intent.CATEGORY_OPENABLE);
		fileSelectIntent.setType("*/*");

		List<Intent> cameraIntents = new ArrayList<Intent>();
		File imageFile = ImagePicker.createOutputFile(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		cameraUri = Uri.fromFile(imageFile);
		Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takeImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		IntentUtils.buildActivityIntents(cameraIntents, takeImageIntent);

		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		IntentUtils.buildActivityIntents(cameraIntents, takeVideoIntent);

		Intent selectImageIntent = new Intent();
		selectImageIntent.setType("image/*");
		selectImageIntent.setAction(Intent.ACTION_PICK);
		IntentUtils.buildActivityIntents(cameraIntents, selectImageIntent);

		Intent selectAudioIntent = new Intent();
		selectAudioIntent.setAction(Intent.ACTION_PICK);
		selectAudioIntent.setType("vnd.android.cursor.dir/audio");
		IntentUtils.buildActivityIntents(cameraIntents, selectAudioIntent);

		Intent recordAudioIntent = new Intent();
		recordAudioIntent.putExtra(Intent.EXTRA_TITLE, "Record Audio");
		recordAudioIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		audioUri = SurveyAudioAttachment.createOutputUri(9);
		recordAudioIntent.putExtra(MediaStore.EXTRA_OUTPUT, audioUri);
		IntentUtils.buildActivityIntents(cameraIntents, recordAudioIntent);

		Intent chooserIntent = Intent.createChooser(fileSelectIntent, getLocalizedString("R.string.title_getimage_select_source"));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
		// This goes through the override below, which catches launch exceptions.
		startActivityForResult(chooserIntent, 12563);
	}

	private void cancelFileChooser() {
		deliverFileUri(null);
	}

	// Returns true on the second repeat within two minutes, then starts counting again.
	@SuppressLint("DefaultLocale")
	private boolean isRapidRetry() {
		if (lastRetryTime == null) {
			lastRetryTime = new Date();
			retryCount = 0;
			return false;
		}
		Date nowTime = new Date();
		long retryDelta = nowTime.getTime() - lastRetryTime.getTime();
		if ((retryDelta > 0) && (retryDelta < 120000)) {
			retryCount++;
			if (retryCount > 1) {
				lastRetryTime = new Date();
				retryCount = 0;
				return true;
			}
			lastRetryTime = new Date();
			return false;
		}
		lastRetryTime = new Date();
		retryCount = 0;
		return false;
	}

	/**
	 * Configures the WebView found in the inflated layout; onCreateView looks up the same view
	 * again to set the field. JavaScript and pop-up windows are enabled for the hosted pages.
	 */
	@SuppressWarnings("unused")
	public View createWebView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.maj_job_board, container, false);
		WebView webView = (WebView) rootView.findViewById(R.id.webView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(true);
		@SuppressWarnings("deprecation")
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// From Jelly Bean on, pages loaded from file URLs are denied access to other files and to
		// other origins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

		// Remote debugging of web contents is only enabled for debuggable builds.
		if (MobiAuditApplication.isDebuggable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				try {
					if (newProgress == 100) {
						hideProgress();
					} else {
						showProgress();
						progressBar.setProgress(newProgress);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> vc, WebChromeClient.FileChooserParams pars) {
				filePathCallbackMulti = vc;
				WebFragment.this.openFileChooser();
				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				showNoConnection();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale,
					float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
			}

			// Links with a scheme other than file:// are opened outside the app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.matches("^[a-zA-Z0-9]+://.*$")
						&& !url.startsWith("file://")) {
					openExternalUrl(url);
					return true;
				} else {
					return false;
				}
			}
		});
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Forces software rendering only on Honeycomb through Ice Cream Sandwich.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
			try {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		webView.setFocusable(true);
		return rootView;
	}

	/**
	 * Dropping the profile's cookie store makes findSessionCookie return null. With refresh true,
	 * loadWithSession then always starts a fresh sync.
	 */
	@SuppressLint("DefaultLocale")
	public void reload() {
		hideMessageBar();
		showLoading();
		if (!sessionNeeded) {
			loadContentFallback();
		} else {
			if (profile == null) {
				showNoConnection();
			} else {
				profile.setCookieStore(null);
				loadWithSession(true);
			}
		}
	}

	/**
	 * Called from both setArguments and onCreateView. Missing keys give null strings, a
	 * sessionNeeded of true and an order of 20.
	 */
	public void readArguments(Bundle bundle) {
		if (bundle == null)
			return;
		title = bundle.getString("ARG_TITLE");
		url = bundle.getString("ARG_URL");
		sessionNeeded = bundle.getBoolean("ARG_SESSION_NEEDED", true);
		fragmentName = bundle.getString("ARG_FRAGMENT");
		htmlContent = bundle.getString("ARG_HTML_CONTENT");
		order = bundle.getInt("ARG_FRAGMENT_ORDER", 20);
		profileId = bundle.getString("ARG_PROFILE_ID");
	}

	/**
	 * evaluateJavascript is used from KitKat on; older versions run the script as a javascript:
	 * URL. A null script is ignored.
	 */
	@SuppressLint("NewApi")
	public void runJavascript(String script) {
		if (script != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.evaluateJavascript(script, null);
			} else {
				webView.loadUrl("javascript:" + script);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void setCloseVisible(boolean visible) {
		closeMenuItem.setVisible(visible);
	}

	public void goToMainScreen() {
		((MobiAudit) getActivity()).autoSync(true);
	}

	public void showLoadingMessage(String message) {
		loadingMessage.setText(message);
		loadingMask.setVisibility(View.VISIBLE);
	}

	public void showNoConnection() {
		showError(getLocalizedString("ma_message_no_connection"));
	}

	public void openExternalUrl(String url) {
		Intent externalIntent;
		try {
			externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(externalIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLoading() {
		showLoadingMessage(getLocalizedString("R.string.message_loading"));
	}

	protected void hideProgress() {
		if (progressBar.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			progressBar.setAnimation(anim);
			progressBar.setVisibility(View.GONE);
		}
	}

	protected void showProgress() {
		if (progressBar.getVisibility() == View.GONE) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			progressBar.setAnimation(anim);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getTitle() {
		if (title == null)
			return "";
		else
			return title;
	}

	/**
	 * The page's back handler decides: if it returns a falsy value, the page calls backNotHandled
	 * on the bridge. Script errors are swallowed.
	 */
	public void notifyBackPressed() {
		try {
			runJavascript("if (!MAJ_DeviceWrapper._mobileAppBackBtnHandler()){MobiAuditJobs.backNotHandled();}");
		} catch (Exception e) {
		}
	}

	public void notifyClosePressed() {
		try {
			runJavascript("MAJ_DeviceWrapper._mobileAppCloseBtnHandler();");
		} catch (Exception e) {
		}
	}

	/**
	 * The activity is told first, then the mask is hidden.
	 */
	public void hideLoadingMask() {
		if (activity != null)
			activity.onLoadingMaskHidden();
		loadingMask.setVisibility(View.GONE);
	}

	public String getFragmentName() {
		return fragmentName;
	}

	/**
	 * Captured before reload so that a retry returns to the page being shown rather than the URL
	 * from the arguments.
	 */
	public void saveCurrentUrl() {
		url = webView.getUrl();
	}

	/**
	 * Within the rapid-retry window, this shows the no-connection message instead of reloading
	 * again.
	 */
	public void reloadAfterError() {
		if (isRapidRetry()) {
			showNoConnection();
		} else {
			saveCurrentUrl();
			reload();
		}
	}

	public void logout() {
		activity.logoutWebAccount();
	}

	public void onBackNotHandled() {
		activity.handleFragmentBack();
	}

	/**
	 * Sets blanked first, so sync results still on their way are ignored. Blanking loads
	 * about:blank and replaces the bridge with an empty object. From Honeycomb on, where
	 * removeJavascriptInterface exists, the name is also removed, and the bridge is then detached.
	 */
	@SuppressLint("JavascriptInterface")
	public void clearWebView() {
		blanked = true;
		webView.stopLoading();
		webView.loadUrl("about:blank");
		webView.addJavascriptInterface(new Object(), "MobiAuditJobs");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("MobiAuditJobs");
		}
		jsBridge.detach();
	}

	@Override
	public int getPosition() {
		return order;
	}

	public Profile getProfile() {
		return profile;
	}

	/**
	 * Parsing here makes title and order available before any view is created.
	 */
	@Override
	public void setArguments(Bundle args) {
		readArguments(args);
		super.setArguments(args);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only reaches handleFileResult while a chooser callback is waiting, so other results leave
	 * the file state alone. Exceptions from the superclass are caught and logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (filePathCallbackMulti != null || filePathCallback != null) {
			handleFileResult(requestCode, resultCode, data);
		}
	}

	/**
	 * closeMenuItem is only assigned here; setCloseVisible depends on the menu having been created
	 * first.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.web_fragment, menu);
		closeMenuItem = menu.findItem(R.id.menu_close);
		closeMenuItem.setVisible(false);
	}

	/**
	 * The toolbar is wired before arguments are read, because profile lookup and loading may
	 * immediately show errors on it. A profile given by ARG_PROFILE_ID is used, otherwise the
	 * active profile. The bridge is registered before any load so that page scripts can reach it.
	 */
	@SuppressWarnings("unused")
	@Override
	@SuppressLint("JavascriptInterface")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		MobiAuditApplication.getInstance().refreshLocale();

		rootView = createWebView(inflater, container);
		webView = (WebView) rootView.findViewById(R.id.webView);

		activity = (MobiAudit) getActivity();
		loadingMask = rootView.findViewById(R.id.loading_mask);
		loadingMessage = (TextView) rootView.findViewById(R.id.loading_msg);
		
		toolbarController = new ToolbarController();

		toolbarController.attach(rootView);
		toolbarController.setRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
		toolbarController.setLogoutVisible(false);
		toolbarController.setLogoutListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		localizeToolbar(rootView);

		readArguments(getArguments());

		if (profileId != null) {
			profile = ProfileManager.getInstance().getProfileById(profileId);
		} else {
			profile = ProfileManager.getInstance().getActiveProfile();
		}

		jsBridge = new WebAppInterface(activity, webView, this);
		webView.addJavascriptInterface(jsBridge, "MobiAuditJobs");

		showLoading();

		if (sessionNeeded)
			reloadSession();
		else
			loadContentFallback();

		return rootView;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_close) {
			notifyClosePressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
