package com.cylara.mobiaudit.survey;

import android.location.Location;

/**
 * What getDistanceFromCurrentLocation gives the script (as JSON): the current location and its distance in
 * meters to the survey's address; status -2 when there is no current location, -1 when the survey has no
 * address.
 */
public class LocationWithDistance {

	private int status;
	private Double latitude;
	private Double longitude;
	private Float accuracy;
	private Long timestamp;
	private Double distance;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		timestamp = location.getTime();
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
