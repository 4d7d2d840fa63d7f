package com.cylara.mobiaudit.userguides;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;

import java.util.Locale;

public class UserGuides {

    public static UserGuide getAboutGuide() {
        UserGuide guide = buildGuide("about", MobiAuditApplication.getAppContext().getString(R.string.app_name));
        return guide;
    }

    private static UserGuide buildGuide(String fileKey, String title) {
        String languageCode = getLanguageCode();
        String filename = String.format(Locale.US, "file:///android_asset/www/userguide/%s-%s.html", fileKey, languageCode);
        UserGuide guide = UserGuide.create(filename, title);
        return guide;
    }

    private static String lookupString(String key)
    {
        return LocalizationManager.getInstance().getString(key);
    }

    public static UserGuide getUserGuide() {
        UserGuide guide = buildGuide("userguide", lookupString("R.string.title_user_guide"));
        return guide;
    }

    public static UserGuide getProfileGuide() {
        UserGuide guide = buildGuide("profile", lookupString("R.string.title_profile_instructions"));
        return guide;
    }

    public static UserGuide getSurveySettingsGuide() {
        UserGuide guide = buildGuide("surveysettings", lookupString("R.string.title_settings_help"));
        return guide;
    }

    private static String getLanguageCode() {
        String fromStrings = lookupString("R.string.language");
        if (fromStrings == null) {
            fromStrings = "pt";
        }

        String normalized = fromStrings.trim().toLowerCase(Locale.US).replace('-', '_');
        if (!MobiAuditApplication.PT_ONLY_LANGUAGES.contains(normalized)) {
            normalized = "pt";
        }
        return normalized;
    }
}
