/*
 * Keeps the chosen language and office in one shared instance and mirrors each change to the
 * private "localeSettings" preferences. load reads both back, and each setter updates the field
 * and commits at once. The office is stored as its Gson JSON. getOffices parses the bundled
 * offices.json again on each call.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Office;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The language and the office the user works with, kept in the app's preferences; the offices to choose
 * from come with the app (assets/offices.json).
 */
public final class LocaleSettings {

    private static final LocaleSettings INSTANCE = new LocaleSettings();

    private String language;
    private Office office;

    private LocaleSettings() {
    }

    public static LocaleSettings getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return MobiAuditApplication.getAppContext().getSharedPreferences("localeSettings", Context.MODE_PRIVATE);
    }

    /**
     * Until load has run, both getters return null, whatever is stored.
     */
    public void load() {
        SharedPreferences prefs = prefs();
        language = prefs.getString("language", null);
        // A missing key reads as the text "null", which Gson turns into a null office.
        office = new Gson().fromJson(prefs.getString("office", "null"), Office.class);
    }

    /**
     * The language code chosen for the user, null when none is.
     */
    public String getLanguageCode() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
        // commit writes synchronously, so the value is on disk when the setter returns.
        prefs().edit().putString("language", language).commit();
    }

    public Office getOffice() {
        return office;
    }

    public void setOffice(Office office) {
        this.office = office;
        // setOffice(null) stores "null", which load turns back into null.
        prefs().edit().putString("office", new Gson().toJson(office)).commit();
    }

    public ArrayList<Office> getOffices() {
        try {
            InputStream in = MobiAuditApplication.getAppContext().getAssets().open("offices.json");
            try {
                return new Gson().fromJson(IOUtils.toString(in, "UTF-8"), new TypeToken<ArrayList<Office>>() {
                }.getType());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
