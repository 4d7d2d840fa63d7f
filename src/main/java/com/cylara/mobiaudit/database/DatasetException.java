package com.cylara.mobiaudit.database;

/**
 * A dataset request that cannot be carried out: unknown column, bad values or filter.
 */
public class DatasetException extends RuntimeException {

	public DatasetException(String message) {
		super(message);
	}

	public DatasetException(String message, Exception cause) {
		super(message, cause);
	}
}
