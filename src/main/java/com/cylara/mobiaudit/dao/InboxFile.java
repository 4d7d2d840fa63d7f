package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What a profile's data file holds: its inbox and the geo locations of its surveys.
 */
public class InboxFile {

	private Inbox inboxJSONLocal;
	private HashMap<String, ArrayList<GeoLocation>> geoLocations;

	public Inbox getInboxJSONLocal() { return inboxJSONLocal; }
	public void setInboxJSONLocal(Inbox inboxJSONLocal) { this.inboxJSONLocal = inboxJSONLocal; }
	public HashMap<String, ArrayList<GeoLocation>> getGeoLocations() { return geoLocations; }
	public void setGeoLocations(HashMap<String, ArrayList<GeoLocation>> geoLocations) { this.geoLocations = geoLocations; }
}
