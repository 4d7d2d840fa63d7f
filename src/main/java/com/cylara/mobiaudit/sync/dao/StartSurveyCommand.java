package com.cylara.mobiaudit.sync.dao;

/**
 * A pending request to start a survey once the inbox is loaded; it says whether a sync runs first.
 */
public class StartSurveyCommand {
    private boolean runSync;

    public boolean isRunSync() {
        return runSync;
    }
}
