/*
 * Picks which string table the app shows and answers key lookups against it. load walks a fixed
 * chain of candidate codes: the user's chosen language, then the office's language and country,
 * then the device language, then "pt". It hands the first code that resolveSelection can match to
 * applyLocalization, which loads it as the main table. getString tries the main table, then a
 * bundled "pt" table filled by loadFallback, while the two-argument overload keeps a separate
 * per-language table. When RemoteLocalizationUpdater rewrites the file behind the current
 * selection, onRemoteUpdated reloads it, and subscribers to getChangeStream hear of each
 * replacement of the main table.
 */
package com.cylara.mobiaudit.model.i18n;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.util.event.EventSource;
import com.cylara.mobiaudit.util.event.EventStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

/**
 * This class resolves the localization to use from the user's language setting,
 * the office, or the device's language, and loads the available strings.
 */
public class LocalizationManager {

    /**
     * Bundled "pt" strings, set only by loadFallback; the last table any lookup reaches.
     */
    private Properties fallbackProperties;
    /**
     * Strings of the current selection; null until applyLocalization runs, or when a bundled asset
     * failed to load.
     */
    private Properties mainProperties;
    /**
     * Table used by the two-argument getString, rebuilt whenever the requested language differs
     * from currentLanguage.
     */
    private Properties activeProperties;
    private EventSource<Void> notifier = new EventSource<Void>();
    /**
     * Normalized language last passed to the two-argument getString, so the table is only switched
     * when the request changes.
     */
    private String currentLanguage;
    /**
     * Selection whose strings sit in mainProperties; null before the first applyLocalization.
     */
    private Language current;

    private static LocalizationManager instance;

    private LocalizationManager() {
    }

    /**
     * Created lazily on first call; every caller then shares the same tables and change stream.
     */
    public static LocalizationManager getInstance() {
        if (instance == null) {
            instance = new LocalizationManager();
        }
        return instance;
    }

    /**
     * Makes target the main selection: records its code as the app's locale tag, loads its table
     * and replaces current.
     */
    private void applyLocalization(Language target) {
        // don't apply when not necessary
        if (target.equals(current)) {
            Log.d("", "STM: loadMainLocalization - same as current!");
            return;
        }
        MobiAuditApplication.getInstance().setLocaleTag(target.getCode());
        // Captured before current is overwritten: the first load has nothing to replace, so no
        // listener is told, while each later switch publishes one change event.
        boolean first = current == null;
        // load
        Log.d("", "STM: loadMainLocalization - loading:" + target);
        mainProperties = loadLocalizationProperties(target);
        current = target;
        // only notify when a previous localization is replaced
        if (!first) {
            notifyChanged();
        }
    }

    /**
     * Chooses storage by source: LOCAL codes read the bundled asset, REMOTE codes read the file
     * saved by RemoteLocalizationUpdater.
     */
    private Properties loadLocalizationProperties(Language target) {
        Log.d("", "LANG: loading " + target.getSource() + " " + target.getCode());
        if (target.getSource() == Language.Source.LOCAL) {
            return loadBundledProperties(target.getCode());
        } else {
            return loadRemoteProperties(target.getCode());
        }
    }

    /**
     * Resolves the language with the same matching as load. No match gives the fallback table, a
     * match equal to current reuses the main table without reloading, and anything else is read
     * from storage on each switch.
     */
    private void switchLanguage(String language) {
        Language target = resolveSelection(MobiAuditApplication.SUPPORTED_LANGUAGES, RemoteLocalizationUpdater.getInstance().getSupportedLocalizations(), language);
        // cases
        if (target == null) {
            // no suitable available string found
            activeProperties = fallbackProperties;
        } else if (current.equals(target)) {
            // same as main
            activeProperties = mainProperties;
        } else {
            // load on demand
            activeProperties = loadLocalizationProperties(target);
        }
    }

    private Properties loadRemoteProperties(String lang) {
        return RemoteLocalizationUpdater.getInstance().loadLocalization(lang);
    }

    /**
     * Reads assets strings/strings_<lang>.xml in the XML properties format, e.g. "pt" opens
     * strings/strings_pt.xml; on an I/O error it returns null, so callers must cope with a missing
     * table.
     */
    private Properties loadBundledProperties(String lang) {
        Properties properties = new Properties();
        AssetManager assetManager = MobiAuditApplication.getAppContext().getAssets();
        String path = "strings/strings_" + lang + ".xml";
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(path);
            properties.loadFromXML(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return properties;
    }

    /**
     * Unlike applyLocalization it reloads although the selection is unchanged and always notifies,
     * because the stored contents behind current have changed.
     */
    private void reloadMain() {
        mainProperties = loadLocalizationProperties(current);
        notifyChanged();
    }

    private void notifyChanged() {
        notifier.publish(null);
    }

    /**
     * Keys are normalized to the form the tables use: "R.string.title" and "title" both become
     * "ma_title", and "ma_title" stays as is. With no tables loaded the normalized key itself is
     * returned; otherwise a miss in the main table falls through to the fallback, whose default is
     * again the key.
     */
    public String getString(String key) {
        if (key != null && key.startsWith("R.string.")) {
            key = key.substring("R.string.".length());
        }
        if (key != null && !key.startsWith("ma_")) {
            key = "ma_" + key;
        }
        if (mainProperties == null && fallbackProperties == null) {
            return key;
        }
        if (mainProperties != null) {
            String main = mainProperties.getProperty(key, null);
            if (main != null) {
                return main;
            } else {
                Log.d("", "LANG: missing in lits,returning defauld: " + key);
            }
        }
        return fallbackProperties.getProperty(key, key);
    }

    public String getString(String key, String language) {
        // language switch
        String requested = language.trim().toLowerCase(Locale.US);
        if (currentLanguage == null || !currentLanguage.equals(requested)) {
            switchLanguage(requested);
            currentLanguage = requested;
        }
        // prop, under the key form getString(key) looks up
        if (key != null && key.startsWith("R.string.")) {
            key = key.substring("R.string.".length());
        }
        if (key != null && !key.startsWith("ma_")) {
            key = "ma_" + key;
        }
        // A miss here goes to the one-argument lookup; normalizing the already normalized key
        // leaves it unchanged, so the main and fallback tables are searched under the same key.
        String value = activeProperties.getProperty(key, null);
        if (value == null) {
            value = getString(key);
        }
        return value;
    }
    
    /**
     * Stops at the first step that resolves; if none does, not even "pt", the current selection is
     * left untouched.
     */
    public void load() {
        Log.d("", "LANG: StringManager Load called");

        HashSet<String> localLanguages = MobiAuditApplication.SUPPORTED_LANGUAGES;
        HashSet<String> remoteLanguages = RemoteLocalizationUpdater.getInstance().getSupportedLocalizations();

        // via desired language
        Language desiredLanguage = resolveSelection(localLanguages, remoteLanguages, LocaleSettings.getInstance().getLanguageCode());
        if (desiredLanguage != null) {
            applyLocalization(desiredLanguage);
            return;
        }

        // via desired office
        Office office = LocaleSettings.getInstance().getOffice();
        if (office != null) {
            // Joins the office codes into a locale, e.g. "es" and "MX" give "es_MX", which
            // resolveSelection lowercases to "es_mx".
            String officeLanguage = office.getLangCode() + "_" + office.getCountryCode();
            Language officeOrientedSelection = resolveSelection(localLanguages, remoteLanguages, officeLanguage);
            if (officeOrientedSelection != null) {
                applyLocalization(officeOrientedSelection);
                return;
            }
        }

        // via system
        String system = Resources.getSystem().getConfiguration().locale.getLanguage();
        Language systemSelection = resolveSelection(localLanguages, remoteLanguages, system);
        if (systemSelection != null) {
            applyLocalization(systemSelection);
            return;
        }

        // via our default
        Language defaultLanguage = resolveSelection(localLanguages, remoteLanguages, "pt");
        if (defaultLanguage != null) {
            applyLocalization(defaultLanguage);
        }
    }

    /**
     * Normalizes desired (trim, lowercase, '-' to '_'), then prefers remote over bundled, first
     * for the full code and then for its first two letters. Example: "PT-br" becomes "pt_br"; if
     * neither set has it but the remote set lists "pt", the result is REMOTE "pt". Two-letter
     * codes skip the second step, and null yields null.
     */
    private Language resolveSelection(HashSet<String> localLanguages, HashSet<String> remoteLanguages, String desired) {
        if (desired == null) {
            return null;
        }
        desired = desired.trim().toLowerCase(Locale.US).replace("-", "_");
        // full
        if (remoteLanguages.contains(desired)) {
            return new Language(Language.Source.REMOTE, desired);
        }
        if (localLanguages.contains(desired)) {
            return new Language(Language.Source.LOCAL, desired);
        }
        // language part only
        if (desired.length() > 2) {
            String shortform = desired.substring(0, 2);
            if (remoteLanguages.contains(shortform)) {
                return new Language(Language.Source.REMOTE, shortform);
            }
            if (localLanguages.contains(shortform)) {
                return new Language(Language.Source.LOCAL, shortform);
            }
        }
        return null;
    }

    /**
     * Reloads only when the updated code, taken as a remote selection, equals the one in use;
     * other codes are read fresh whenever they are next loaded.
     */
    public void onRemoteUpdated(String localization) {
        Language changed = new Language(Language.Source.REMOTE, localization);
        if (changed.equals(current)) {
            reloadMain();
        }
    }

    /**
     * Independent of load, so the fallback can exist even when no selection resolves.
     */
    public void loadFallback() {
        fallbackProperties = loadBundledProperties("pt");
    }

    public Language getCurrent() {
        return current;
    }

    /**
     * Events carry no value; listeners re-read their strings through getString.
     */
    public EventStream<Void> getChangeStream() {
        return notifier.getStream();
    }

}
