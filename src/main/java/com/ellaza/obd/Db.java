/*
 * Keeps the SDK's SQLite store behind one shared helper: ObdInfo holds one row per box address,
 * whose version, VIN and versionInfo columns are set and read one at a time through updateObd and
 * queryObd, while UserInfo and CarInfo are only created here. A change of the schema version drops
 * all three tables and recreates them, so their rows are lost.
 */
package com.ellaza.obd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SDK数据库: the boxes seen (version, VIN and the newest firmware's version info, by address),
 * and the users and their cars.
 */
public final class Db extends SQLiteOpenHelper {

	private static final String NAME = "obd.db";
	private static final int VERSION = 1;
	private static final String[] TABLES = { "ObdInfo", "UserInfo", "CarInfo" };

	private static Db sInstance;

	private Db(Context context) {
		super(context, NAME, null, VERSION);
	}

	/**
	 * Synchronized so two threads cannot create two helpers; the application context is kept, so
	 * no activity is held by the singleton.
	 */
	public static synchronized Db getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Db(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// address is the primary key, so each box has at most one row; its other columns stay null
		// until set.
		db.execSQL("CREATE TABLE ObdInfo (address TEXT PRIMARY KEY, version TEXT, vin TEXT, versionInfo TEXT)");
		db.execSQL("CREATE TABLE UserInfo (uid INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT UNIQUE)");
		db.execSQL("CREATE TABLE CarInfo (cid INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, carId TEXT,"
				+ " licensePlate TEXT, carGenerationId TEXT, purchaseDate INTEGER, insuranceDate INTEGER,"
				+ " mileage INTEGER, lastMaintenanceMileage INTEGER, lastMaintenanceDate INTEGER, sn TEXT,"
				+ " snPwd TEXT, mac TEXT, btType TEXT, btName TEXT, isModified INTEGER, speedCorrect INTEGER,"
				+ " vin_manual TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the tables named in TABLES are dropped; a table added to onCreate but not to TABLES
		// would survive, and its plain CREATE TABLE would then fail.
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	public void updateObdVersion(String address, String version) {
		updateObd(address, "version", version);
	}

	public void updateObdVin(String address, String vin) {
		updateObd(address, "vin", vin);
	}

	public void updateObdVersionInfo(String address, String versionInfo) {
		updateObd(address, "versionInfo", versionInfo);
	}

	public String queryObdVersion(String address) {
		return queryObd(address, "version");
	}

	public String queryObdVin(String address) {
		return queryObd(address, "vin");
	}

	public String queryObdVersionInfo(String address) {
		return queryObd(address, "versionInfo");
	}

	/** Sets one column of the box's row, inserting the row when there is none. */
	private void updateObd(String address, String column, String value) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		// update returns the number of rows changed, so 0 means no row for this address yet. The
		// address is then added to the same values and inserted. For example, updateObdVin("A",
		// "V") on an empty table inserts (A, null, V, null), and a later updateObdVersion("A",
		// "1") updates that row.
		if (db.update("ObdInfo", cv, "address=?", new String[] { address }) == 0) {
			cv.put("address", address);
			db.insert("ObdInfo", null, cv);
		}
	}

	/** One column of the box's row, null when there is none (or no box). */
	private String queryObd(String address, String column) {
		if (address == null) {
			return null;
		}
		Cursor c = getReadableDatabase().query("ObdInfo", new String[] { column }, "address=?",
				new String[] { address }, null, null, null);
		try {
			// Null both when no row exists and when the row's column was never set.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
