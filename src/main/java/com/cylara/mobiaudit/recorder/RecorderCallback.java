package com.cylara.mobiaudit.recorder;

/**
 * Receives what an {@link AudioRecorder} has recorded.
 */
public interface RecorderCallback {

	/**
	 * @param type what data holds, see {@link AudioRecorder#TYPE_TEXT}
	 * @param data the recorded content
	 */
	void onRecorded(int type, String data);
}
