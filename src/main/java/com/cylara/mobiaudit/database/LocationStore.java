package com.cylara.mobiaudit.database;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The geo-tracking store of a profile: one row per location fix, in a database keyed by the profile's
 * geo-tracking password.
 */
public class LocationStore extends SQLiteOpenHelper {

	private final SQLiteDatabase db;

	LocationStore(Context context, String databaseName, String password) {
		super(context, databaseName, null, 1);
		db = getWritableDatabase(password);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE locations (time INTEGER, latitude REAL, longitude REAL, accuracy REAL, tag TEXT, comment TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores a fix; tag is "S" for the first fix of a tracking run, "F" for the last, "" between.
	 */
	public void insertLocation(Location location, String tag, String comment) {
		if (location == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("time", location.getTime());
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		values.put("accuracy", location.getAccuracy());
		values.put("tag", tag);
		values.put("comment", comment);
		db.insert("locations", null, values);
	}
}
