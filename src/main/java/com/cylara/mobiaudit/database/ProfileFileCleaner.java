/*
 * Names and opens a profile's geo-tracking store and deletes its quota and geo-tracking database
 * files; each file name is the profile id followed by a fixed suffix. The store name comes from
 * one method, so opening and deleting always refer to the same file.
 */
package com.cylara.mobiaudit.database;

import android.content.Context;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;

/**
 * The databases a profile owns besides its dataset databases: the quotas and the geo-tracking store.
 */
public class ProfileFileCleaner {

	private static String locationStoreName(String profileId) {
		return profileId + "geoTracking";
	}

	public static LocationStore openLocationStore(Context context, Profile profile) {
		BaseApplication.initSqlCipher(context);
		return new LocationStore(context, locationStoreName(profile.getId()), profile.getGeoTrackingDBPassword());
	}

	public static void deleteProfileFiles(String profileId) {
		Context context = MobiAuditApplication.getAppContext();
		context.deleteDatabase(profileId + "quotas");
		context.deleteDatabase(locationStoreName(profileId));
	}
}
