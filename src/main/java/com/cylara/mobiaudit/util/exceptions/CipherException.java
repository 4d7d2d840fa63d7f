package com.cylara.mobiaudit.util.exceptions;

/**
 * A file could not be written or encrypted safely.
 */
public class CipherException extends RuntimeException {

	public CipherException(String message) {
		super(message);
	}

	public CipherException(String message, Exception cause) {
		super(message, cause);
	}
}
