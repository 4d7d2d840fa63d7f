package com.cylara.mobiaudit.dao;

/**
 * Maps a custom property id to its name (inbox JSON "customPropsMapping").
 */
public class CustomPropertyMapping {

	private String propertyId;
	private String propertyName;

	public String getPropertyId() { return propertyId; }
	public String getPropertyName() { return propertyName; }
}
