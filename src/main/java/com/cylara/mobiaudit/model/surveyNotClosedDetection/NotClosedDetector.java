package com.cylara.mobiaudit.model.surveyNotClosedDetection;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylara.mobiaudit.dao.Survey;

/**
 * Remembers which survey is open, so that a survey the system killed before it closed is noticed at the
 * next start of the survey screen.
 */
public class NotClosedDetector {

    private final SharedPreferences prefs;

    public NotClosedDetector(Context context) {
        prefs = context.getSharedPreferences("surveyNotClosed", Context.MODE_PRIVATE);
    }

    public void markOpen(String profileId, String surveyId, Survey survey, String surveyParam) {
        prefs.edit().putString("profileId", profileId).putString("surveyId", surveyId).commit();
    }

    public boolean isDetected() {
        return prefs.contains("surveyId");
    }

    public String getSurveyId() {
        return prefs.getString("surveyId", null);
    }

    public String getProfileId() {
        return prefs.getString("profileId", null);
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
