package com.cylara.mobiaudit.util.exceptions;

/**
 * The data was written, but only after a failed try; the cause is the last failure.
 */
public class FileWriteException extends RuntimeException {

	public FileWriteException(CipherException cause) {
		super(cause);
	}
}
