package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

/**
 * The surveys the inbox shows, after the filters; StateNotifier refills it.
 */
public class SurveyList {

    private ArrayList<Survey> surveys = new ArrayList<Survey>();

    void setSurveys(ArrayList<Survey> surveys) {
        this.surveys = surveys;
    }

    public int size() {
        return surveys.size();
    }

    public Survey get(int index) {
        return surveys.get(index);
    }
}
