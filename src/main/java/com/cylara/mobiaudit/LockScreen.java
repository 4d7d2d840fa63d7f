/*
 * Gates the app behind the stored profile's password and returns a result code telling the caller
 * what happened: 12 when unlocked, 14 when the profile was removed to change user, and 15 when
 * tracking was stopped from the menu. The first stored profile is checked against the typed
 * password on the device, and after ten wrong tries it is marked locked. From then on the typed
 * password can only be confirmed by the server, through an inbox fetch. Changing user goes through
 * one or two ConfirmDialogs, whose choice is routed in onClick by the static current tag. A
 * manifest download then proves the network is up before the profile is deleted. The screen
 * registers itself with SyncManager between onResume and onPause.
 */
package com.cylara.mobiaudit;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.common.LoadingDialog;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.SyncApi;
import com.cylara.mobiaudit.sync.SyncError;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.tracking.GeoTrackingService;
import com.cylara.mobiaudit.userguides.UserGuides;
import com.cylara.mobiaudit.util.HttpFetcher;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class LockScreen extends BaseActivity implements DialogInterface.OnClickListener {

	/**
	 * Typed password, read both by the local check and by the server check.
	 */
	private EditText passwordField;
	/**
	 * First stored profile, set in onCreate; it stays null when no profile exists, and in that
	 * case the screen finishes at once.
	 */
	private Profile profile;
	/**
	 * Counts wrong local passwords in this activity instance only; it is not saved, so only the
	 * lock flag saved through ProfileManager outlives the screen.
	 */
	private int failedAttempts;


	/**
	 * The dialog title is always the error title; the title argument becomes the message text, and
	 * ex may be null, as showMessage passes.
	 */
	private void showError(String title, Exception ex){
		MessageDialog dialog=MessageDialog.newInstance();
		dialog.setTitle(getLocalizedString("R.string.title_error"));
		
		dialog.setMessage(title);
		dialog.setException(ex);
		
		dialog.setButtonText(getLocalizedString("R.string.button_ok"));
		dialog.show(getSupportFragmentManager(), "message_error");
		
	}
	
	/**
	 * The tag DIALOG_LOADING is what dismissLoading looks up, and setCancelable(false) means the
	 * user can't close it, so every path that shows it has to reach dismissLoading.
	 */
	private void showLoading(String message){
		LoadingDialog dialog=new LoadingDialog();
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "DIALOG_LOADING");
	}
	
    
	private void showMessage(String message) {
		showError(message, null);
	}

	private void initLabels() {
		((EditText)findViewById(R.id.username)).setHint(getLocalizedString("R.string.hint_username"));
		((EditText)findViewById(R.id.password)).setHint(getLocalizedString("R.string.hint_password"));
		((Button)findViewById(R.id.buttonChangeUser)).setText(getLocalizedString("R.string.label_unlock_change_user"));
		((Button)findViewById(R.id.buttonUnlock)).setText(getLocalizedString("R.string.label_unlock_unlock"));
		
	}
	
	/**
	 * Picks the banner text by lock reason: FAILED_ATTEMPTS gives the failed-attempts message, and
	 * any other reason gives the authentication message; an unlocked profile hides the banner.
	 */
	private void updateLockState(){
		TextView messageView = (TextView) findViewById(R.id.error_message);
		View messageContainer = findViewById(R.id.error_message_container);
		if(profile.isLocked()){
			messageContainer.setVisibility(View.VISIBLE);
			messageView.setText(getLocalizedString(profile.getLockReason() == Profile.LockReason.FAILED_ATTEMPTS ? "R.string.profile_locked_failed_attempts" : "R.string.profile_locked_auth"));
		}
		else{
			messageContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Used for a locked profile: it checks the typed password by fetching the inbox with a
	 * temporary profile that holds it, and on success replaces the stored profile with one that
	 * carries the new password.
	 */
	private void unlockWithServer() {
		showLoading(getLocalizedString("R.string.message_loading"));
		final String password=passwordField.getText().toString();
		
		AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... v) {
					
				String username=profile.getUsername();
				String url=profile.getUrl();
				
				// Built only for this request; the stored profile keeps its old password until the
				// response is accepted below.
				final Profile typedProfile=new Profile(username, password, url);
				
				return SyncApi.fetchInbox(typedProfile);
			}
			 
			protected void onPostExecute(String json) {
				dismissLoading();
				// A null body means no response, so the message is paired with the last exception
				// HttpFetcher recorded.
				if(json==null){
					showError(getLocalizedString("R.string.sync_unable_to_connect_to_server") +" "+ getLocalizedString("R.string.sync_try_again"), HttpFetcher.lastException);
				}else{
					// The server reports bad credentials inside the body text; an AccountBlocked
					// marker in it picks the blocked message over the wrong-password one.
					if(json.indexOf("authenticationFailure")>-1){
						showMessage(json.indexOf("AccountBlocked")>-1 ? getLocalizedString("ma_message_account_blocked") : getLocalizedString("R.string.sync_wrong_password"));
					}else{
					
						try {
							// A body that fails to parse, or one without inbox details, throws
							// here and ends in the sync-failed message of the catch.
							Inbox inbox = new GsonBuilder().create().fromJson(json, Inbox.class);
							final String language = inbox.getInboxDetails().language;
							LocaleSettings localeSettings = LocaleSettings.getInstance();
							if(language!=null) localeSettings.setLanguage(language);
							// A non-null language is what counts as a successful login; without
							// it, the same connection error as for a null body is shown.
							if(language!=null){
								// Save new credentials
								
								ProfileManager profileManager = ProfileManager
										.getInstance();
								// Same id and URL as before, now with the typed password; the geo
								// tracking database password is copied so it is not lost in the
								// replacement.
								final Profile unlockedProfile = new Profile(profile.getUsername(), password, profile.getUrl(), profile.isMAJ());
								unlockedProfile.setId(profile.getId());
								unlockedProfile.setGeoTrackingDBPassword(profile.getGeoTrackingDBPassword());
								
								profileManager.replaceProfile(profile.getId(), unlockedProfile);
								
								SyncManager.getInstance().pendingItems.clear();
								// point the stored surveys at the new profile
								inbox = InboxManager.getInstance().getInbox(unlockedProfile.getId());
								// inbox now holds the stored inbox loaded by profile id, not the
								// parsed response; when there is no stored inbox or no surveys,
								// the repointing is skipped.
								if(inbox!=null){
									ArrayList<Survey> surveys = inbox.getSurveys();
									if(surveys!=null){
										for(Survey survey : surveys)survey.setProfile(unlockedProfile);
									}
								}
								
								finishUnlocked();
							}else{
								showError(getLocalizedString("R.string.sync_unable_to_connect_to_server") +" "+ getLocalizedString("R.string.sync_try_again"), HttpFetcher.lastException);
							}
						} catch (Exception e) {
							showError(getLocalizedString("R.string.sync_sync_faild") +" "+ getLocalizedString("R.string.sync_try_again"), e);
						}
					}
				}
				super.onPostExecute(json);
			}
		};

		// From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool is asked
		// for to keep this check from waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			task.execute();	
		}
		
	}
	
	@Override
    protected void onResume() {
    	// ConfirmDialog keeps a single static listener, so it is pointed back at this screen each
    	// time the screen comes to the front.
    	ConfirmDialog.setListener(this);
    	// the errors of a sync that ends while this screen is shown come here (cleared in onPause)
    	SyncManager.getInstance().setLockScreen(this);
		// Closes any loading dialog still up when the screen returns, since the user has no way to
		// cancel it.
		dismissLoading();
    	super.onResume();
    }
    
    @Override
    protected void onPause(){
    	SyncManager.getInstance().setLockScreen(null);
    	super.onPause();
    }
	
	/**
	 * Looks the dialog up by the tag showLoading uses; nothing happens if none is showing.
	 */
	private void dismissLoading() {
		// dismiss previous dialog
		LoadingDialog prev = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");
		if (prev != null)
			prev.dismiss();
	}

	/**
	 * Exact, case-sensitive match with the stored password finishes at once. Each miss clears the
	 * field and counts; on the tenth miss failedAttempts becomes 10, which is above 9. The profile
	 * is then locked with reason FAILED_ATTEMPTS, saved, and the banner shown, and unlock() from
	 * then on goes to the server.
	 */
	private void checkLocalPassword() {
		String password = passwordField.getText().toString();
		
		if(password.equals(profile.getPassword())){
			finishUnlocked();
		}else{

			Toast.makeText(this,
					getLocalizedString("R.string.message_unlock_wrong_password"), Toast.LENGTH_SHORT)
					.show();
			passwordField.setText("");
			failedAttempts++;

			// lock the profile after ten wrong passwords
			if(failedAttempts>9){
				profile.setLocked(true);
				profile.setLockReason(Profile.LockReason.FAILED_ATTEMPTS);
				ProfileManager.getInstance().save();
				updateLockState();
			}
		}
	}

	/**
	 * Clears the stopped geo tracking flag before returning 12; the null check covers onCreate
	 * finishing when no profile is stored.
	 */
	private void finishUnlocked() {
		if(profile!=null && profile.isGeoTrackingIsStoped()){
			profile.setGeoTrackingIsStoped(false);
			ProfileManager.getInstance().save();
		}
		setResult(12);
		finish();
	}

	/**
	 * The static current tag is set before showing because onClick tells the dialogs apart only by
	 * that tag.
	 */
	private void confirmChangeUser() {
		
		ConfirmDialog.setCurrentTag("CONFIRM CHANGE USER");
		ConfirmDialog dialog = ConfirmDialog.newInstance();
		dialog.setTitle(getLocalizedString("R.string.title_warning"));
		dialog.setMessage(getLocalizedString("R.string.message_unlock_confirm_change_user"));
		dialog.setNegativeButtonText(getLocalizedString("R.string.button_cancel"));
		dialog.setPositiveButtonText(getLocalizedString("R.string.button_ok"));
		dialog.show(getSupportFragmentManager(), "CONFIRM CHANGE USER");
		ConfirmDialog.setListener(this);
	}

	
	/**
	 * Same flow as confirmChangeUser, but reached from a sync authentication error; yes leads to
	 * the same manifest check.
	 */
	private void confirmAuthErrorChangeUser() {
		ConfirmDialog.setCurrentTag("CONFIRM_AUTH_ERROR_CHANGE_USER");
		ConfirmDialog dialog = ConfirmDialog.newInstance();
		dialog.setTitle(getLocalizedString("R.string.title_warning"));
		dialog.setMessage(getLocalizedString("ma_message_change_user_auth_error"));
		dialog.setNegativeButtonText(getLocalizedString("string_no"));
		dialog.setPositiveButtonText(getLocalizedString("string_yes"));
		dialog.show(getSupportFragmentManager(), "CONFIRM_AUTH_ERROR_CHANGE_USER");
		ConfirmDialog.setListener(this);
	}

	
	/**
	 * Clears the chosen language and deletes the stored profile by id, then returns 14.
	 */
	private void clearProfileAndFinish(){
		LocaleSettings.getInstance().setLanguage(null);
		final String profileId = profile.getId();
		
		ProfileManager.getInstance().removeProfile(profileId);
		
		setResult(14);
		finish();
	}
	
	/**
	 * The profile is removed only after a manifest download proves the network works; otherwise it
	 * stays in place and an error says change user needs internet.
	 */
	private void checkManifestAndChangeUser() {
		
		showLoading(getLocalizedString("R.string.message_loading"));
		
		AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... v) {
				HttpFetcher httpFetcher = new HttpFetcher();
				httpFetcher.setUrl("https://manifest-host.example/mobiaudit/SkipsAndTriggers2Execute_manifest.js");
				return httpFetcher.getTextWithRetry();
			}

			@Override
			protected void onPostExecute(String json) {
				dismissLoading();
				
				// a readable manifest shows that the server can be reached
				boolean validJson = (json!=null)&&json.matches("\\{[\\n\\r\\s]*?\\\"manifest\\\":[\\S\\s\\r\\n]*");
				
				// The whole body must start with an opening brace, optional whitespace, then
				// "manifest": and anything after. For example, {\n "manifest": [] passes, while an
				// HTML page, or a body with spaces before the brace, fails.
				if(validJson){
					clearProfileAndFinish();
				}else{
					showError(getLocalizedString("R.string.message_unlock_change_user_no_internet"), HttpFetcher.lastException);
					
				}
				super.onPostExecute(json);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			task.execute();	
		}

	}
	
	/**
	 * Scans every source's errors for an exception whose message is one of the two authentication
	 * failure codes. The first hit stops the scan and offers to change user; with no hit, all
	 * errors are listed in the ErrorsDialog.
	 */
	public void showSyncErrors(HashMap<String, ArrayList<SyncError>> errors){
		dismissLoading();
		boolean authentivationError = false;
		for (ArrayList<SyncError> sourceErrors : errors.values()) {
			for (SyncError syncError : sourceErrors) {
				Exception exception = syncError.getException();
				if(exception!=null && ("ERROR_AUTHENTIVATION_FAILURE".equals(exception.getMessage())
						|| "ERROR_AUTHENTIVATION_FAILURE_BLOCKED".equals(exception.getMessage()))){
					authentivationError = true;
					break;
				}
			}
			// The inner break leaves only the per-source loop, so the outer loop has to be stopped
			// here as well.
			if(authentivationError)break;
		}
		
		if(authentivationError){
			confirmAuthErrorChangeUser();
		}else{
			ErrorsDialog.newInstance( errors, getLocalizedString("R.string.sync_errors")).show(getSupportFragmentManager(), "ErrorsDialog");
		}
	}

	public void showUserGuide() {
		UserGuides.getAboutGuide().show(getSupportFragmentManager(), "dialog");
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockscreen_layout);
        
        getActionBarCompat().setTitle(getString(R.string.app_name));
		getActionBarCompat().setLogo(R.drawable.toolbar_icon);
        
        initLabels();

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(Typeface.DEFAULT);
        
        Button unlockButton = (Button) findViewById(R.id.buttonUnlock);
        unlockButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUnlockClicked();
			}
		});
        
        // Both the key-down of a hardware Enter and the keyboard's Done action unlock; returning
        // false lets the default handling go on.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                if (event != null&& (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                  {
                    // Perform action on key press
                    onUnlockClicked();
                  }
                else if(actionId==EditorInfo.IME_ACTION_DONE){
                	onUnlockClicked();
                }
                return false;
            }
        });
        
        ArrayList<Profile> profiles = ProfileManager.getInstance().getProfiles();
        // With no stored profile there is nothing to check against, so the screen unlocks at once;
        // the early return keeps the rest of onCreate from using the null profile.
        if(profiles==null || profiles.size()<1){
        	finishUnlocked();
        	return;
        }
        // Only the first profile is shown and checked; any others are ignored here.
        profile = profiles.get(0);
        
        ((EditText)findViewById(R.id.username)).setText(profile.getUsername());
        
        updateLockState();
        
        Button changeUserButton = (Button) findViewById(R.id.buttonChangeUser);
        changeUserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onChangeUserClicked();
			}
		});
        
        // Inside a survey the change-user button is disabled and a warning text is shown.
        if(getIntent().getBooleanExtra("EXTRA_KEY_IN_SURVEY", false)){
        	changeUserButton.setEnabled(false);
        	TextView inSurveyWarning = ((TextView)findViewById(R.id.inSurveyWarning));
        	inSurveyWarning.setText(getLocalizedString("message_lockscreen_insurvey"));
        	inSurveyWarning.setVisibility(View.VISIBLE);
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_about:
				showUserGuide();
				break;
			case R.id.menu_stop_tracking:
				GeoTrackingService.init();
				// Result 15 sets this exit apart from 12 (unlocked) and 14 (profile removed).
				setResult(15);
                AuditLog.log("GEO TR", "Exit/Stop Tracking selected - Lock Screen");
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    protected void onUnlockClicked() {
		unlock();
	}

	/**
	 * A locked profile can only be opened through the server check; an unlocked one is checked
	 * against the stored password.
	 */
	protected void unlock() {
		if(profile.isLocked()){
			unlockWithServer();
		}else{
			checkLocalPassword();
		}

	}

	/**
	 * Inside a survey an extra warning comes first; accepting it opens the usual change-user
	 * confirm.
	 */
	protected void onChangeUserClicked() {
		if(getIntent().getBooleanExtra("EXTRA_KEY_IN_SURVEY", false)){
			ConfirmDialog.setCurrentTag("DIALOG CONFIRM IN SURVEY");
			ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
			confirmDialog.setTitle(getLocalizedString("R.string.title_warning"));
			confirmDialog.setMessage(getLocalizedString("R.string.message_unlcok_userchange_insurvey"));
			confirmDialog.setNegativeButtonText(getLocalizedString("R.string.button_cancel"));
			confirmDialog.setPositiveButtonText(getLocalizedString("R.string.button_ok"));
			confirmDialog.show(getSupportFragmentManager(), "DIALOG CONFIRM IN SURVEY");
			ConfirmDialog.setListener( this );
			
			return;
		}
		confirmChangeUser();
	}

	/**
	 * Dispatches on the static current tag of the dialog shown last; the which argument is not
	 * read.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if("DIALOG CONFIRM IN SURVEY".equals(ConfirmDialog.getCurrentTag())){
			confirmChangeUser();
			return;
		}
		if("CONFIRM CHANGE USER".equals(ConfirmDialog.getCurrentTag())){
			checkManifestAndChangeUser();
			return;
		}
		if("CONFIRM_AUTH_ERROR_CHANGE_USER".equals(ConfirmDialog.getCurrentTag())){
			checkManifestAndChangeUser();
			return;
		}
	}

	/**
	 * Public entry that drops any loading dialog before removing the profile and finishing with
	 * 14.
	 */
	public void finishChangeUser(){
		dismissLoading();
		clearProfileAndFinish();
	}

}
