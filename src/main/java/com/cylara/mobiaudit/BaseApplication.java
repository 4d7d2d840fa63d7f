/*
 * Holds process-wide state for the app in static fields and starts the app in onCreate. In order,
 * onCreate reads or probes the encryption flag, records the application context and instance,
 * finds the content provider authority, sets storage paths, loads localization, builds the image
 * caches, migrates and watches preferences, copies the skip scripts, and may start geofencing and
 * logcat capture. Static getters such as getDeviceId, getUserAgent and getVersionCode go through
 * appContext, so they work only after onCreate has set it. A lifecycle callback compares the time
 * stored by markBackgrounded with the moment an activity resumes to decide whether to show
 * LockScreen. setConflictChoice wakes threads that wait on the application context for the user's
 * pick.
 */
package com.cylara.mobiaudit;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;

import com.NEWmobiAudit.R;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.model.i18n.RemoteLocalizationUpdater;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.util.StorageFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.IOUtils;

public class BaseApplication extends Application {

	public static boolean loggingEnabled;
	public static FileWriter logWriter;

	// timestamp in milliseconds set by markBackgrounded()
	private static Long backgroundedAt = null;

	/**
	 * Casts the stored instance to MobiAuditApplication; it is null until onCreate assigns it.
	 */
	public static MobiAuditApplication getInstance() {
		return (MobiAuditApplication) instance;
	}

	private static BaseApplication instance;
	protected static Context appContext;

    public static Integer pendingSurveyId;

	public static ArrayList<Survey> surveys;

	/**
	 * Lock timeouts in milliseconds used by lockCheck: the short one applies when the resumed
	 * activity is a SurveyActivity, the long one otherwise.
	 */
	public static int shortTimeoutMs = 1000;
	public static int longTimeoutMs = 3000;

	public static MailboxRow currentMailboxRow;

	/**
	 * Both caches are built in onCreate with soft values, so the garbage collector may drop
	 * bitmaps under memory pressure and callers must treat a miss as normal.
	 */
	public static Cache<String, Bitmap> bitmapCache;
	public static Cache<String, Bitmap> thumbnailCache;
	public static boolean initialized;

	public static boolean defaultEnabled = true;
	public static boolean stateFlag;
	public static boolean modeFlag;

	protected static String contentUriBase = "";

	/**
	 * Relative path "Android/data/<package>/" filled in by onCreate; copySkipScripts writes the
	 * skip scripts under it.
	 */
	protected static String dataDir = "";
	protected static String deviceIdPath = "";
    private static String deviceId = null;
    
    public static Integer getPendingSurveyId() {
        return pendingSurveyId;
    }

    // Supports ## or ##_## format for locale tag
    public static Locale parseLocale(String localeTag) {
        // Example: "en" gives Locale("en"); "pt_BR" gives language "pt" and country "BR", with the
        // character at index 2 skipped; any other length, such as "zh-Hant", gives null. Callers
        // must not pass null, since length() is called on the tag.
        if (localeTag.length() == 2) {
            return new Locale(localeTag);
        } else if (localeTag.length() == 5) {
            return new Locale(localeTag.substring(0, 2), localeTag.substring(3));
        } else {
            return null;
        }
    }

	private static boolean libsLoaded;

	/**
	 * Loads the SQLCipher native libraries at most once per process; synchronized so two threads
	 * cannot both pass the check before libsLoaded is set.
	 */
	public static synchronized void initSqlCipher(Context context) {
		if (!libsLoaded) {
			SQLiteDatabase.loadLibs(context);
			libsLoaded = true;
		}
	}

	private String localeTag;
	/**
	 * Last system locale string seen by refreshLocale, kept so a change can be detected and
	 * translations reloaded.
	 */
	private Object lastLocale;

    /**
     * Sets the locale on the application's resources, on the JVM default and on the given
     * context's resources, so strings resolve in the new language from all of them.
     */
    private void applyLocale(Context context, Locale newLocale) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        Configuration config = resources.getConfiguration();
        config.locale = newLocale;
        Locale.setDefault(newLocale);
        resources.updateConfiguration(config, metrics);

        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    public static void setPendingSurveyId(Integer pendingSurveyId) {
        MobiAuditApplication.pendingSurveyId = pendingSurveyId;
    }

    /**
     * Updates the cached flag and persists it with commit, which writes synchronously, so
     * isTourShown returns the new value without another preference read.
     */
    public static void setTourShown(boolean shown) {
        tourShown = shown;
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit()
            .putBoolean("PREFERENCE_TOUR", shown).commit();
    }

    /**
     * Returns the Google Play advertising ID, or null below KitKat or when the lookup throws; any
     * exception is only printed.
     */
    public static synchronized String fetchAdvertisingId(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return null;
		}
		
		String advId = null;
		try {
			com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
			advId = adInfo.getId(); 
		} catch (Exception e) {
			e.printStackTrace();
		}

		return advId;
	}

	public static Context getAppContext() {
		return MobiAuditApplication.appContext;
	}

	/**
	 * Prefers the advertising ID and falls back to a UUID kept in storage. The result is cached in
	 * the static field for the life of the process, so later calls return the same value even if
	 * the advertising ID changes.
	 */
	public static synchronized String getDeviceId(Context context) {
		if (deviceId == null) {
			deviceId = fetchAdvertisingId(context);
		}
		if (deviceId == null) {
			deviceId = loadOrCreateDeviceId();
		}

		return deviceId;
	}

	public static String getDataDirectory() {
		return dataDir;
	}

	private static String userAgent = null;

	/**
	 * Builds the agent once and caches it. Example with version code 42:
	 * "onyou/MobiAudit/Android/42/<manufacturer>/<model>/<release>/<fingerprint>", plus "/WV" and
	 * the WebView version name when the WebView package is installed. Since "" never equals
	 * "onyou", the separator after the prefix is always "/".
	 */
	public static String getUserAgent() {
		if (userAgent != null) {
			return userAgent;
		}

		int versionCode = getVersionCode();
		String prefix = "onyou";
		String webViewVersion = null;

		// If the WebView package is missing, webViewVersion stays null and the suffix is left off.
		try {
			PackageInfo webViewPackageInfo = getAppContext()
					.getPackageManager()
					.getPackageInfo("com.google.android.webview", 0);
			if (webViewPackageInfo != null) {
				webViewVersion = webViewPackageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		userAgent = prefix
				+ ("".equals("onyou") ? "" : "/")
				+ "MobiAudit/Android" + "/" + versionCode + "/"
				+ Build.MANUFACTURER + "/" + Build.MODEL + "/"
				+ Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;

		if (webViewVersion != null) {
			userAgent += "/WV" + webViewVersion;
		}

		return userAgent;
	}

	private static Integer versionCode;
	private static String versionName;

	public static int getVersionCode() {
		loadVersionInfo();
		return versionCode;
	}

	public static String getVersionName() {
		loadVersionInfo();
		return versionName;
	}

	private static Boolean tourShown = null;

	/**
	 * Reads the preference once and caches it; later changes are seen only when they go through
	 * setTourShown.
	 */
	public static boolean isTourShown() {
		if (tourShown == null) {
			tourShown = PreferenceManager.getDefaultSharedPreferences(
					getAppContext()).getBoolean(
					"PREFERENCE_TOUR", false);
		}
		return tourShown;
	}

	public static String getContentUriBase() {
		return contentUriBase;
	}

	public static boolean isTestMode() {
	    return false;
	}

	/**
	 * Stores the current time; lockCheck reads it on the next activity resume to measure how long
	 * the app was away.
	 */
	public static void markBackgrounded() {
		backgroundedAt = new Date().getTime();
	}

	public static void clearBackgrounded() {
		backgroundedAt = null;
	}

	// Integer id of the conflict dialog button (R.id.buttonLocal or R.id.buttonServer) picked by the user
	private static Integer conflictChoice;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean recordingEnabled;
	public static boolean gcmEnabled = true;
	public static boolean geofencingDialogShown;

	public static Integer getConflictChoice() {
		return conflictChoice;
	}

	/**
	 * The sync waits on the application context until a choice is set, so setting one wakes it.
	 */
	public static void setConflictChoice(Integer choice) {
		// The lock is the same object the waiting sync uses, which notifyAll requires; the choice
		// is written inside it so the woken thread sees it.
		synchronized (getAppContext()) {
			conflictChoice = choice;
			getAppContext().notifyAll();
		}
	}

	public static String getStorageRoot() {
		return android.os.Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean isDebuggable() {
		return (getAppContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isProfileSwitchingDisabled() {
		return false;
	}

	// No language is picked on the device, so the language of the inbox always applies.
	public static boolean isLanguageChanged() {
		return false;
	}

	public static boolean isTourMode() {
		// True when at least one profile is a tour profile; false when there are no profiles.
		for (Profile profile : ProfileManager.getInstance().getProfiles()) {
			if (profile.getIsTour()) {
				return true;
			}
		}
		return false;
	}

	public void startLocationUpdates() {
		geoBroker.start();
	}

	/**
	 * Shows the lock screen when an activity comes back after the app was in the background longer
	 * than the timeout (the short one in a survey); a quicker return, such as a switch between the
	 * app's own screens, only clears the mark.
	 */
	private final ActivityLifecycleCallbacks lockCheck = new ActivityLifecycleCallbacks() {
		@Override public void onActivityResumed(android.app.Activity activity) {
			if (backgroundedAt == null) {
				return;
			}
			boolean inSurvey = activity instanceof SurveyActivity;
			// Example: being away 1500 ms while in a SurveyActivity exceeds 1000 and shows the
			// lock; the same 1500 ms in another activity is under 3000 and does not. The mark is
			// cleared either way, so one background period triggers at most one check.
			long away = new Date().getTime() - backgroundedAt;
			clearBackgrounded();
			// LockScreen itself is excluded, so resuming it never stacks another lock on top.
			if (!(activity instanceof LockScreen) && away > (inSurvey ? shortTimeoutMs : longTimeoutMs)) {
				activity.startActivityForResult(new Intent(activity, LockScreen.class)
						.putExtra("EXTRA_KEY_IN_SURVEY", inSurvey), MobiAudit.REQUEST_LOCK);
			}
		}
		@Override public void onActivityCreated(android.app.Activity activity, android.os.Bundle state) {}
		@Override public void onActivityStarted(android.app.Activity activity) {}
		@Override public void onActivityPaused(android.app.Activity activity) {}
		@Override public void onActivityStopped(android.app.Activity activity) {}
		@Override public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle state) {}
		@Override public void onActivityDestroyed(android.app.Activity activity) {}
	};

	/**
	 * Scans the package's declared providers for LocalFileContentProvider by class name and keeps
	 * its authority; any failure is printed and contentUriBase keeps its current value.
	 */
	private void loadContentProviderAuthority() {
		try {
			PackageManager pm = getAppContext().getPackageManager();
			String pack = getAppContext().getPackageName();
			Log.d("", "PV: pack - " + pack);

			PackageInfo packageInfo = pm.getPackageInfo(pack,
					PackageManager.GET_PROVIDERS);

			for (ProviderInfo pi : packageInfo.providers) {
				if ("com.cylara.mobiaudit.survey.LocalFileContentProvider".equals(pi.name)) {
					contentUriBase = "content://"
							+ pi.authority;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If either script is missing, both are rewritten from the assets folder, so the manifest and
	 * the script always come from the same copy.
	 */
	private void copySkipScripts() throws IOException {
		boolean manifestExists = StorageFiles.fileExists(getDataDirectory()
				+ "SkipsAndTriggers2Execute_manifest.js");
		boolean scriptsExist = StorageFiles.fileExists(getDataDirectory()
				+ "SkipsAndTriggers2Execute.js");

		if (!manifestExists || !scriptsExist) {
			InputStream iStream = getAssets().open(
					"skips/"
							+ "SkipsAndTriggers2Execute_manifest.js");
			String data = IOUtils.toString(iStream);
			iStream.close();
			StorageFiles.writeTextFile(getDataDirectory()
					+ "SkipsAndTriggers2Execute_manifest.js", data, false);

			iStream = getAssets().open(
					"skips/"
							+ "SkipsAndTriggers2Execute.js");
			data = IOUtils.toString(iStream);
			iStream.close();
			StorageFiles.writeTextFile(getDataDirectory()
					+ "SkipsAndTriggers2Execute.js", data, false);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// MultiDex must be installed here, before onCreate, so that classes in secondary dex files
		// can load.
		android.support.multidex.MultiDex.install(this);
	}

	/**
	 * Loads lazily. After a failed lookup versionCode is 0 and versionName stays null, and the
	 * lookup is not retried because versionCode is no longer null.
	 */
	private static void loadVersionInfo() {
		if (versionCode == null) {
			try {
				PackageInfo packageInfo = getAppContext().getPackageManager()
						.getPackageInfo(getAppContext().getPackageName(), 0);

				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;
			} catch (Exception e) {
				e.printStackTrace();
				versionCode = 0;
			}
		}
	}

	/**
	 * Null until loadEncryptionFlag runs; a Boolean is used so that an unset value can be told
	 * apart from false.
	 */
	Boolean encrypted = null;

	public void refreshLocale() {
		if (localeTag != null && !localeTag.equals("")) {
            Context context = getBaseContext();
            Locale locale = parseLocale(localeTag);
            if (locale == null) {
                return;
            }
            applyLocale(context, locale);
            // reload translations when the system locale has changed
            String currentLocale = Resources.getSystem().getConfiguration().locale.toString();
            if (lastLocale == null) {
                lastLocale = currentLocale;
            } else {
                if (!(lastLocale.equals(currentLocale))) {
                    lastLocale = currentLocale;
                    LocalizationManager.getInstance().load();
                }
            }
		}
	}

	public void setLocaleTag(String localeTag) {
		this.localeTag = localeTag;
	}

	/**
	 * Uses the stored preference when it exists. Otherwise it probes the private file "profiles":
	 * if the file is absent the data is taken as encrypted, if present as plain, and the answer is
	 * stored so the probe happens once. An IOException on close leaves the result false.
	 */
	private void loadEncryptionFlag() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.contains("PREF_ENCRYPTED")) {
			encrypted = sp.getBoolean("PREF_ENCRYPTED", true);
		} else {
			boolean isEncrypted = false;
			try {
				FileInputStream fis = openFileInput("profiles");
				fis.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				isEncrypted = true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			sp.edit().putBoolean("PREF_ENCRYPTED", isEncrypted).commit();
			encrypted = isEncrypted;
		}
	}

	/**
	 * @return true if stored profile data is encrypted
	 */
	public boolean isEncrypted() {
		// onCreate loads the flag first, so this branch runs only if isEncrypted is called before
		// onCreate.
		if (encrypted == null) {
			Log.e("", "WTF!!!! Should have never happened! But it's OK. ");
			loadEncryptionFlag();
		}

		return encrypted;
	}

	/**
	 * The file holds the UUID in Base64. An absent or empty file gets a new random UUID written to
	 * it; otherwise the stored text is decoded back.
	 */
	private static synchronized String loadOrCreateDeviceId() {
		String deviceId = StorageFiles.readTextFile(deviceIdPath);
		if (deviceId == null || deviceId.equals("")) {
			deviceId = UUID.randomUUID().toString();
			StorageFiles.writeBytesSafely(deviceIdPath,
					Base64.encode(deviceId.getBytes(), Base64.DEFAULT));
		} else {
			deviceId = new String(Base64.decode(deviceId, Base64.DEFAULT));
		}
		return deviceId;
	}

	public GeoBroker geoBroker;

	private String tempSurveyId;

	/**
	 * Kept in a field because SharedPreferences holds registered listeners weakly; a listener
	 * stored only in a local variable could be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	public String getTempSurveyId() {
		return tempSurveyId;
	}

    public static SurveyActivity currentSurveyActivity;

    @Override
	public void onCreate() {
		super.onCreate();

		loadEncryptionFlag();
		refreshLocale();
		// appContext must be set before loadContentProviderAuthority and the other static helpers,
		// since they all go through getAppContext.
		appContext = getApplicationContext();
		instance = this;
		loadContentProviderAuthority();
		clearBackgrounded();
		registerActivityLifecycleCallbacks(lockCheck);

		// The paths are set after the provider lookup but before copySkipScripts, which writes
		// under dataDir.
		dataDir = "Android/data/" + getPackageName() + "/";
		deviceIdPath = "Android/data/" + getPackageName()
				+ "files/" + "11cb952d76c3";

		LocaleSettings.getInstance().load();
		RemoteLocalizationUpdater.getInstance().loadLastUpdated();
		LocalizationManager.getInstance().load();
		LocalizationManager.getInstance().loadFallback();

		bitmapCache = CacheBuilder.newBuilder().softValues()
				.build();
		thumbnailCache = CacheBuilder.newBuilder()
				.softValues().build();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Clears the first-run flag on the first launch, so the preference is written only once.
		if (preferences.getBoolean("PREFERENCE_FIRST_RUN", true)) {
			preferences.edit()
					.putBoolean("PREFERENCE_FIRST_RUN", false)
					.commit();
		}

		// migrate the old survey navigation preference to the swipes flag
		if (preferences.contains("pref_survey_navigation")) {
			// Any value other than "swipes" sets pref_swipes to false; the old key is removed so
			// the migration runs only once.
			String surveyNavigation = preferences.getString(
					"pref_survey_navigation",
					"swipes");
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("pref_swipes",
					"swipes"
							.equals(surveyNavigation));
			editor.remove("pref_survey_navigation");
			editor.commit();
		}
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences,
					String key) {
				// Reacts only to the geofencing preference: "on" starts GeoFencingService and any
				// other value stops it.
				if ("pref_oo_geofencing".equals(key)) {
					String onStatus = sharedPreferences.getString("pref_oo_geofencing",
							getString(R.string.pref_oo_geofencing_default));
					if ("on".equals(onStatus)) {
						//start
						Intent dataServiceIntent = new Intent(getAppContext(), GeoFencingService.class);
						getAppContext().startService(dataServiceIntent);
					} else {
						//stop
						Intent dataServiceIntent = new Intent(getAppContext(), GeoFencingService.class);
						stopService(dataServiceIntent);
					}
				}
			};
		};
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

		// A random ID generated on the first launch and kept in preferences, so it stays the same
		// across restarts.
		tempSurveyId = preferences.getString(
				"PREF_TEMP_SURVEY_APP_IDENTIFIRE", null);
		if (tempSurveyId == null) {
			SharedPreferences.Editor editor = preferences.edit();
			tempSurveyId = UUID.randomUUID().toString();
			editor.putString("PREF_TEMP_SURVEY_APP_IDENTIFIRE",
					tempSurveyId);
			editor.commit();
		}

		try {
			copySkipScripts();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Trick to force the device to show the actionBar overflow menu button.
		try {
			// Uses reflection to set the private sHasPermanentMenuKey field of ViewConfiguration
			// to false; if the field does not exist, the exception is swallowed and the device
			// keeps its default.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {// Ignore
		}

		// Created once per application object; startLocationUpdates relies on it being set here.
		if (geoBroker == null)
			geoBroker = new GeoBroker(this);

		// start log read in different thread
		if (loggingEnabled) {
			// Copies logcat output to a file on external storage, prefixing each line with the
			// current GMT time. The thread polls every 200 ms when no line is ready and ends only
			// when an exception is thrown.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Process process = Runtime.getRuntime().exec("logcat");
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(process.getInputStream()));

						String line = "";
						String filename = "MobiAuditLog"
								+ new java.util.Date().toGMTString() + ".txt";
						File file = new File(
								android.os.Environment
										.getExternalStorageDirectory(), filename);
						logWriter = new FileWriter(file, true);

						while (true) {
							line = bufferedReader.readLine();
							if (line != null) {
								String record = new java.util.Date()
										.toGMTString() + line + "\n";
								logWriter.append(record);
							} else
								Thread.sleep(200);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
		
		// Starts geofencing at launch when the preference is already "on"; later changes are
		// handled by preferenceListener.
		if ("on".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_oo_geofencing",
				getString(R.string.pref_oo_geofencing_default)))) {
			Intent dataServiceIntent = new Intent(getAppContext(), GeoFencingService.class);
			getAppContext().startService(dataServiceIntent);
		}
	}

}
