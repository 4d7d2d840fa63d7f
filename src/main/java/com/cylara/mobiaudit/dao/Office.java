package com.cylara.mobiaudit.dao;

/**
 * An office the user can choose: its country and language.
 */
public class Office {

	private String name;
	private String image;
	private String countryCode;
	private String langCode;

	public String getName() { return name; }
	public String getImage() { return image; }
	public String getCountryCode() { return countryCode; }
	public String getLangCode() { return langCode; }

	/**
	 * The second text of the office's row in the office chooser: the language the office works in.
	 */
	@Override
	public String toString() {
		return langCode;
	}
}
