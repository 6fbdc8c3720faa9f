/*
 * Keeps the app's beacons in one SQLite table keyed by the beacon id. open must be called first:
 * it builds the helper, which creates the table on first use, and keeps the writable handle that
 * every query and write goes through until close. Inserts and updates share one column mapping. An
 * insert adds the caller's id as _id, an update matches on it, and disableAllBeacons clears the
 * enabled flag on every row.
 */
package com.norlalia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of the application iBeacons
 */
public class DBBeaconsAdapter {

	private static final String DATABASE_NAME = "beacons.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "beacons";
	/**
	 * _id takes the caller's beacon id rather than a generated one; enabled stores a boolean as 0
	 * or 1.
	 */
	private static final String CREATE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)";

	private final Context context;
	private SQLiteOpenHelper dbHelper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Open the database, creating the table on first use
	 */
	public DBBeaconsAdapter open() {
		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Asking for the writable database is what runs onCreate the first time the file is
		// missing.
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public int disableAllBeacons() {
		ContentValues values = new ContentValues();
		values.put("enabled", false);
		return db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Ordered by _id, so rows come back in id order, e.g. 1 before 7.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		values.put("_id", id);
		// Returns the new row id, or -1 when the insert fails, for instance when that _id is
		// already stored.
		return db.insert(TABLE, null, values);
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		// Returns the number of rows changed; 0 means no beacon with that id is stored.
		return db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
