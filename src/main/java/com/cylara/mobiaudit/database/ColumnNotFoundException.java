/*
 * Thrown when a filter names a column the dataset lacks; unchecked, caught as a DatasetException.
 */
package com.cylara.mobiaudit.database;

public class ColumnNotFoundException extends DatasetException {

	public ColumnNotFoundException(String message) {
		super(message);
	}
}
