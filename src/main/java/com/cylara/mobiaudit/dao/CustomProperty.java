package com.cylara.mobiaudit.dao;

/**
 * A custom property of a survey (inbox JSON "customProps").
 */
public class CustomProperty {

	private String id;
	private String name;
	private String value;

	public String getId() { return id; }
	public String getName() { return name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
