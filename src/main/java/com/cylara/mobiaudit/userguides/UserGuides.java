/*
 * Builds UserGuide entries that point at bundled HTML pages in the app's asset folder. Each page
 * is chosen by a file key plus a language code taken from the localized "R.string.language"
 * string.
 */
package com.cylara.mobiaudit.userguides;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;

import java.util.Locale;

public class UserGuides {

    public static UserGuide getAboutGuide() {
        return buildGuide("about", MobiAuditApplication.getAppContext().getString(R.string.app_name));
    }

    private static UserGuide buildGuide(String fileKey, String title) {
        String languageCode = getLanguageCode();
        String filename = String.format(Locale.US, "file:///android_asset/www/userguide/%s-%s.html", fileKey, languageCode);
        return UserGuide.create(filename, title);
    }

    private static String lookupString(String key)
    {
        return LocalizationManager.getInstance().getString(key);
    }

    public static UserGuide getUserGuide() {
        return buildGuide("userguide", lookupString("R.string.title_user_guide"));
    }

    public static UserGuide getProfileGuide() {
        return buildGuide("profile", lookupString("R.string.title_profile_instructions"));
    }

    public static UserGuide getSurveySettingsGuide() {
        return buildGuide("surveysettings", lookupString("R.string.title_settings_help"));
    }

    private static String getLanguageCode() {
        String fromStrings = lookupString("R.string.language");
        if (fromStrings == null) {
            fromStrings = "pt";
        }

        // For example, " PT-BR " becomes "pt_br". It is kept only if PT_ONLY_LANGUAGES contains
        // it, otherwise "pt" is used, the same fallback as for a missing string.
        String normalized = fromStrings.trim().toLowerCase(Locale.US).replace('-', '_');
        if (!MobiAuditApplication.PT_ONLY_LANGUAGES.contains(normalized)) {
            normalized = "pt";
        }
        return normalized;
    }
}
