/*
 * Holds one opportunity row that Gson fills from the JSON keys named in @SerializedName, plus
 * transient client-side state that Gson skips. Most values stay strings, and
 * getDistanceInMilesDouble, getLatLng and isShowAuditorPayRate convert them on demand. getLatLng
 * parses the geography text and caches the resulting point in latlng. getProfileId needs
 * setProfile to have been called first.
 */
package com.cylara.mobiaudit.opportunities.dao;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.dao.Profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailboxRow {

	@SerializedName("Currency")
	String currency;
	
	@SerializedName("DistanceInMiles")
	String distanceInMiles;
	
	@SerializedName("DistanceUnit")
	String distanceUnit;
	
	@SerializedName("DueDateLocal")
	String dueDateLocal;
	
	/**
	 * Expected as "POINT (longitude latitude)" text, which getLatLng parses.
	 */
	@SerializedName("Geography")
	String geography;
	
	@SerializedName("MystLocationCity")
	String locationCity;
	
	@SerializedName("LocationLogo")
	String locationLogo;

	@SerializedName("MystLocationName")
	String locationName;
	
	@SerializedName("PayRate")
	String payRate;
	
	@SerializedName("ProtoSurveyID")
	String ProtoSurveyID;
	
	@SerializedName("SurveyInstanceID")
	String surveyInstanceId;
	
	@SerializedName("Title")
	String title;
	
	@SerializedName("IsShowAuditorPayRate")
	String isShowAuditorPayRate;

	/**
	 * Transient fields are neither read nor written by Gson, so only callers set them after
	 * parsing.
	 */
	private transient Profile profile;
	private transient String applyComment = null;
	
	/**
	 * Starts false rather than null, so getApplyed returns false for a row nobody has marked.
	 */
	private transient Boolean applyed = false;

	/**
	 * Filled by the first successful getLatLng and returned directly afterwards.
	 */
	private transient LatLng latlng;
	
	public String getApplyComment() {
		return applyComment;
	}

	public Boolean getApplyed() {
		return applyed;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDistanceInMiles() {
		return distanceInMiles;
	}

	/**
	 * Returns null when the string is null or not a number, because parseDouble throws and the
	 * catch swallows it; "1.5" gives 1.5.
	 */
	public Double getDistanceInMilesDouble() {

		try {
			return Double.parseDouble(distanceInMiles);
		} catch (Exception e) {
			return null;
		}
	}

	public String getDistanceUnit() {
		return distanceUnit;
	}

	public String getDueDateLocal() {
		return dueDateLocal;
	}

	public String getGeography() {
		return geography;
	}

	public LatLng getLatLng() {

		// Only a successful parse is cached, so a null or unmatched geography is parsed again on
		// every call.
		if (latlng != null) {
			return latlng;
		}

		// Group 1 is the first number and group 2 the second, each an optional sign, digits and an
		// optional fraction; ".5" or exponent forms do not match and yield null, while find()
		// tolerates text around the point.
		Pattern p = Pattern
				.compile("POINT \\(([-+]?[0-9]+\\.?[0-9]*) ([-+]?[0-9]+\\.?[0-9]*)\\)");

		if (getGeography() == null) {
			return null;
		}

		Matcher m = p.matcher(getGeography());
		if (m.find()) {
			String mLong = m.group(1);
			String mLat = m.group(2);

			double _long = Double.parseDouble(mLong);
			double _lat = Double.parseDouble(mLat);

			// Example: "POINT (-0.12 51.5)" becomes LatLng(51.5, -0.12), swapped because LatLng
			// takes latitude first.
			return latlng = new LatLng(_lat, _long);
		}

		return null;
	}

	public String getLocationCity() {
		return locationCity;
	}

	public String getLocationLogo() {
		return locationLogo;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getPayRate() {
		return payRate;
	}

	public Profile getProfile() {
		return profile;
	}

	/**
	 * Requires setProfile first; with no profile this throws NullPointerException.
	 */
	public String getProfileId() {
		return profile.getId();
	}

	public String getProtoSurveyID() {
		return ProtoSurveyID;
	}

	public String getSurveyInstanceId() {
		return surveyInstanceId;
	}

	public String getTitle() {
		return title;
	}

	public void setApplyComment(String applyComment) {
		this.applyComment = applyComment;
	}

	public void setApplyed(Boolean applyed) {
		this.applyed = applyed;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDistanceInMiles(String distanceInMiles) {
		this.distanceInMiles = distanceInMiles;
	}

	public void setDueDateLocal(String dueDateLocal) {
		this.dueDateLocal = dueDateLocal;
	}

	public void setGeography(String geography) {
		this.geography = geography;
	}

	public void setLocationCity(String locationCity) {
		this.locationCity = locationCity;
	}

	public void setLocationLogo(String locationLogo) {
		this.locationLogo = locationLogo;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public void setPayRate(String payRate) {
		this.payRate = payRate;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public void setProtoSurveyID(String protoSurveyID) {
		this.ProtoSurveyID = protoSurveyID;
	}

	public void setSurveyInstanceId(String surveyInstanceId) {
		this.surveyInstanceId = surveyInstanceId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isShowAuditorPayRate() {

		// Only the exact string "0" hides the pay rate; null, "1" or any other value shows it.
		return !"0".equals(isShowAuditorPayRate);

	}


}
