/*
 * Passes writes through to the wrapped stream; after each one succeeds, its size is added to a
 * running count that is reported with the fixed total.
 */
package com.cylara.mobiaudit.util;

import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reports the bytes written so far, out of the expected total, to a ProgressListener.
 */
public class ProgressOutputStream extends FilterOutputStream {

	private final long total;
	private final ProgressListener listener;
	private long done;

	public ProgressOutputStream(long total, OutputStream out, ProgressListener listener) {
		super(out);
		this.total = total;
		this.listener = listener;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		progress(1);
	}

	/**
	 * Sends the whole range in one call instead of byte by byte. For example, writes of 400 and
	 * then 600 bytes with a total of 1000 report (400, 1000), then (1000, 1000).
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		progress(len);
	}

	private void progress(int count) {
		done += count;
		if (listener != null) {
			listener.onProgress(done, total);
		}
	}
}
