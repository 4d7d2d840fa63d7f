package com.cylara.mobiaudit.survey;

import android.media.MediaRecorder;

/**
 * The task that runs while a survey is open (SurveyActivity.sPollingTask): started and stopped by the
 * script, paused and resumed with the survey screen.
 */
public interface PollingTask {

	boolean start() throws Exception;

	void stop();

	void pause();

	void resume();

	void setErrorListener(MediaRecorder.OnErrorListener listener);
}
