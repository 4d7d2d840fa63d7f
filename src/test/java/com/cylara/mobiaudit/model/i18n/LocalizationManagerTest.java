/*
 * Checks that LocalizationManager serves texts in the language set in LocaleSettings, and accepts
 * keys with or without the R.string. and ma_ prefixes and an explicit language code in either
 * case. It also checks that languages downloaded by RemoteLocalizationUpdater from the local
 * AuditServer are stored and used, with missing keys falling back to a built-in text. load is
 * called after each language change, before getCurrent and getString are read.
 */
package com.cylara.mobiaudit.model.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.testsupport.Ui;

import auditserver.AuditServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Localized texts by key in the chosen language, with the Portuguese fallback and downloaded languages. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationManagerTest {

    @Test
    public void textsComeInTheChosenLanguage() {
        // nothing downloaded on this install (the updater outlives one test)
        RemoteLocalizationUpdater.getInstance().getSupportedLocalizations().clear();
        LocalizationManager lm = LocalizationManager.getInstance();
        LocaleSettings.getInstance().setLanguage("pt_BR");
        lm.load();
        // The current language is reported as pt_br, in lower case, although pt_BR was set.
        assertEquals("pt_br", lm.getCurrent().getCode());
        assertEquals("Cancelar", lm.getString("R.string.button_cancel"));
        assertEquals("Cancelar", lm.getString("button_cancel"));
        // The explicit language argument is matched regardless of case: EN and en both give the
        // English text.
        assertEquals("Cancel", lm.getString("ma_button_cancel", "EN"));
        assertEquals("Cancel", lm.getString("R.string.button_cancel", "en"));
        // An unknown key comes back as the key with ma_ put in front, not as null.
        assertEquals("ma_no_such_text", lm.getString("no_such_text"));

        LocaleSettings.getInstance().setLanguage("en");
        lm.load();
        assertEquals("Cancel", lm.getString("ma_button_cancel"));
    }

    @Test
    public void downloadedTextsAreStoredAndUsed() throws Exception {
        AuditServer server = AuditServers.start();
        try {
            // Seeds a de-DE text set, then waits for the last-updated preference to appear as the
            // sign that the download has been stored.
            server.seed("{\"globalization\": {\"de-DE\": {\"ma_button_cancel\": \"Abbrechen\"}}}");
            RemoteLocalizationUpdater.getInstance().update();
            Ui.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .contains("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED"));

            LocaleSettings.getInstance().setLanguage("de_DE");
            LocalizationManager lm = LocalizationManager.getInstance();
            lm.load();
            // The downloaded language is found under the lower-case code de_de, with REMOTE as its
            // source.
            assertEquals(new Language(Language.Source.REMOTE, "de_de"), lm.getCurrent());
            assertEquals("Abbrechen", lm.getString("R.string.button_cancel"));
            // A key the download lacks still resolves, falling back to the built-in text.
            assertEquals("Guardar", lm.getString("button_save"));

            // a new download of the language in use is applied on the main thread
            server.seed("{\"globalization\": {\"de-DE\": {\"ma_button_cancel\": \"Abbruch\"}}}");
            boolean[] onMain = {false};
            // Records whether the change event arrives on the main looper.
            lm.getChangeStream().subscribe(event -> onMain[0] = Looper.myLooper() == Looper.getMainLooper());
            // Removing the stored last-updated value and loading it into the updater again lets
            // the next update download the reseeded text.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .remove("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED").commit();
            RemoteLocalizationUpdater.getInstance().loadLastUpdated();
            RemoteLocalizationUpdater.getInstance().update();
            // The new text replaces the old one in the language in use without another call to
            // load.
            Ui.waitFor(() -> "Abbruch".equals(lm.getString("button_cancel")));
            assertTrue(onMain[0]);
        } finally {
            server.stop();
            System.clearProperty("mobiaudit.hosts");
        }
    }
}
