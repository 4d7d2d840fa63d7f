/*
 * Records the microphone as AAC in an MPEG-4 file: start creates and runs a MediaRecorder, pause
 * and resume reach it only on API 24 and up, and stop ends and releases it; each method first
 * checks that a recorder exists.
 */
package com.cylara.mobiaudit.survey;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.util.StorageFiles;

import java.io.File;

/**
 * Records the microphone while a survey is open, into the named file of the survey's folder
 * (<data dir><profile id>/<survey id>/<filename>).
 */
public class SurveyAudioRecorder implements PollingTask {

	private final String path;
	private MediaRecorder recorder;
	private MediaRecorder.OnErrorListener errorListener;

	public SurveyAudioRecorder(Survey survey, String filename) {
		// The data directory is joined to the profile id with no separator added, e.g. profile 7,
		// survey 42 and "a.m4a" give <data dir>7/42/a.m4a.
		path = MobiAuditApplication.getDataDirectory() + survey.getProfile().getId() + "/" + survey.getId() + "/" + filename;
	}

	@Override
	public boolean start() throws Exception {
		if (!StorageFiles.ensureParentDir(path)) {
			return false;
		}
		recorder = new MediaRecorder();
		recorder.setOnErrorListener(errorListener);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(new File(Environment.getExternalStorageDirectory(), path).getAbsolutePath());
		// If prepare or start throws, the recorder is released and cleared so stop, pause and
		// resume ignore it, and the exception still reaches the caller.
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			throw e;
		}
		return true;
	}

	@Override
	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} finally {
				recorder.release();
				recorder = null;
			}
		}
	}

	@Override
	public void pause() {
		// MediaRecorder.pause exists from API 24; below that the recording goes on while the
		// screen is paused.
		if (recorder != null && Build.VERSION.SDK_INT >= 24) {
			recorder.pause();
		}
	}

	@Override
	public void resume() {
		if (recorder != null && Build.VERSION.SDK_INT >= 24) {
			recorder.resume();
		}
	}

	@Override
	public void setErrorListener(MediaRecorder.OnErrorListener listener) {
		errorListener = listener;
	}
}
