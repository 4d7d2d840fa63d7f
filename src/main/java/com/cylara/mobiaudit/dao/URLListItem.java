package com.cylara.mobiaudit.dao;

/**
 * A server offered in the profile editor's URL list.
 */
public class URLListItem {

	private String name;
	private String url;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getUrl() { return url; }

	/**
	 * The second text of the item's row in the URL list: its address (none for the prompt item).
	 */
	@Override
	public String toString() {
		return url;
	}
}
