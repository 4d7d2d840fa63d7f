package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the user dismisses the nearby-opportunity notification, so the service does not show
 * it again for the same row.
 */
public class GeoFencingNotificationDeletedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GeoFencingService.notificationDeleted = true;
	}
}
