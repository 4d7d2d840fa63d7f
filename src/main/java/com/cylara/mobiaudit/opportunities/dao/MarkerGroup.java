package com.cylara.mobiaudit.opportunities.dao;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Rows shown under one map marker: their averaged point on the map and on the screen.
 */
public class MarkerGroup {

	public ArrayList<MailboxRow> markers = new ArrayList<MailboxRow>();

	public LatLng geoPoint;

	public Point screenPoint;

	/** Logo key of a one-row group. */
	public String key;

	public boolean waitingForImage;
}
