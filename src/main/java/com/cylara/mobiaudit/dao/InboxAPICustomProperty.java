package com.cylara.mobiaudit.dao;

/**
 * A custom property of a survey instance as handed to the survey script.
 */
public class InboxAPICustomProperty {

	private int propertyID;
	private String value;
	private String surveyInstanceID;
	private String name;

	public InboxAPICustomProperty(int propertyID, String value, String surveyInstanceID, String name) {
		this.propertyID = propertyID;
		this.value = value;
		this.surveyInstanceID = surveyInstanceID;
		this.name = name;
	}
}
