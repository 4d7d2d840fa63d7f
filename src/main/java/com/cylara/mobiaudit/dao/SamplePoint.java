/*
 * Holds a sample point's id, its location text and an instance count, filled through setters.
 * Points sort by locID, and getLocationUnescaped gives display text with a leading id prefix
 * removed.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.util.StringUtil;

public class SamplePoint implements Comparable<SamplePoint> {

	String locID;
	String location;
	/**
	 * Stays 0 until setInstances is called.
	 */
	int instances = 0;

	public SamplePoint() {

	}

	public int compareTo(SamplePoint l) {
		return this.getLocID().compareTo(l.getLocID());
	}

	public int getInstances() {
		return instances;
	}

	public String getLocID() {
		return locID;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * For example, locID "A12" with decoded text "A12 - Main hall" returns "Main hall"; text
	 * without that exact prefix comes back whole.
	 */
	public String getLocationUnescaped() {
		String locationText = StringUtil.decodeAndEncode(getLocation());		
				
		    String startsWithPattern = locID+" - ";
		    
			if ( locationText.startsWith(startsWithPattern) ){
				locationText = locationText.substring(startsWithPattern.length() );
			}					
		return locationText;
	}

	public void setInstances(int instances) {
		this.instances = instances;
	}

	public void setLocID(String locID) {
		this.locID = locID;
	}

	public void setLocation(String location) {
		this.location = location;
	}

}
