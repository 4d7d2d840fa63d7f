package com.cylara.mobiaudit.database;

/**
 * A column of a raw dataset, as the dataset schema of the server describes it.
 */
public class Column {

	private int columnId;
	private String name;
	private String datatype;

	public Column(int columnId, String name, String datatype) {
		this.columnId = columnId;
		this.name = name;
		this.datatype = datatype;
	}

	public String getName() {
		return name;
	}

	/**
	 * The server's column id: the change export names its columns by it.
	 */
	public String getLabel() {
		return String.valueOf(columnId);
	}
}
