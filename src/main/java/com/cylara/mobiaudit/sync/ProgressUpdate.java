package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Survey;

/**
 * One progress step of a sync. Fields left unset keep what the screen shows; an update carrying
 * both a local and a server copy of a survey asks the user which one wins.
 */
public class ProgressUpdate {
    private String header;
    private String title;
    private String message;
    private Long done;
    private Long total;
    private Survey localSurvey;
    private Survey serverSurvey;

    public ProgressUpdate() {
    }

    public ProgressUpdate(String header) {
        this.header = header;
    }

    public ProgressUpdate setTitle(String title) {
        this.title = title;
        return this;
    }

    public ProgressUpdate setMessage(String message) {
        this.message = message;
        return this;
    }

    public ProgressUpdate setDone(long done) {
        this.done = done;
        return this;
    }

    public ProgressUpdate setTotal(long total) {
        this.total = total;
        return this;
    }

    public ProgressUpdate setLocalSurvey(Survey localSurvey) {
        this.localSurvey = localSurvey;
        return this;
    }

    public ProgressUpdate setServerSurvey(Survey serverSurvey) {
        this.serverSurvey = serverSurvey;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Survey getLocalSurvey() {
        return localSurvey;
    }

    public Survey getServerSurvey() {
        return serverSurvey;
    }
}
