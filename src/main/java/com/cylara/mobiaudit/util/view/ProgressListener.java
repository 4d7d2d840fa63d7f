/*
 * Receives the bytes done so far and the expected total, e.g. from ProgressOutputStream.
 */
package com.cylara.mobiaudit.util.view;

public interface ProgressListener {

	void onProgress(long done, long total);
}
