package com.cylara.mobiaudit.dao;

/**
 * A location that a survey question captured.
 */
public class GeoLocation {

	private String qid;
	private double latitude;
	private double longitude;
	private double accuracy;
	private long time;

	/**
	 * One record of the GEOINFO upload: "qid,latitude,longitude,accuracy,time;".
	 */
	public String getGeoString() {
		return qid + "," + latitude + "," + longitude + "," + accuracy + "," + time + ";";
	}
}
