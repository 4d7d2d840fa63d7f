package com.cylara.mobiaudit;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.cylara.mobiaudit.model.i18n.LocalizationManager;

/**
 * Base of the app's own screens: localized texts and the action bar.
 */
public class BaseActivity extends AppCompatActivity {

	public String getLocalizedString(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	public ActionBar getActionBarCompat() {
		return getSupportActionBar();
	}
}
