/*
 * Parses a two-car server reply with UserCar.createArrayFromJson and stores it for user u1 through
 * storeUserCars. It then reads rows back by their cid to check that the stored fields match, and
 * that storing a car again updates its row rather than adding one. Each test first inserts user u1
 * into the UserInfo table of the Manager's user database; storing for an id such as "nobody" is
 * expected to fail.
 */
package com.ellaza.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's cars from the server's JSON into the CarInfo table and back. */
@RunWith(RobolectricTestRunner.class)
public class UserCarTest {

	/**
	 * The second car has only three keys and the string "null" as its model id, which the test
	 * expects to become an empty carGenerationId.
	 */
	private static final String REPLY = "{\"arrays\": ["
			+ "{\"car_id\": \"c1\", \"car_model_id\": \"m1\", \"car_code\": \"P-1\", \"insure_time\": 1385856000000,"
			+ " \"buy_time\": 1384992000000, \"drivering_length\": 12.5, \"maintain_length\": 10,"
			+ " \"maintain_time\": 1400000000000, \"sn\": \"sn1\", \"snPwd\": \"pw\", \"mac\": \"box-1\","
			+ " \"btType\": \"1\", \"btName\": \"OBD\", \"speedCorrect\": 3, \"vin_manual\": \"VIN1\"},"
			+ "{\"car_id\": \"c2\", \"car_model_id\": \"null\", \"car_code\": \"P-2\"}]}";

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		Manager.getInstance().init(RuntimeEnvironment.getApplication());
		db = Manager.getInstance().getUserDb();
		ContentValues user = new ContentValues();
		user.put("userId", "u1");
		db.insert("UserInfo", null, user);
	}

	/**
	 * Gives the cid that the table assigned to a stored car; it expects the car to be present,
	 * since the result of moveToFirst is not checked.
	 */
	private int cidOf(String carId) {
		Cursor c = db.rawQuery("select cid from CarInfo where carId=?", new String[] { carId });
		c.moveToFirst();
		int cid = c.getInt(0);
		c.close();
		return cid;
	}

	@Test
	public void carsFromTheServerAreStoredAndLoadedBack() throws Exception {
		UserCar[] cars = UserCar.createArrayFromJson(new JSONObject(REPLY));
		assertEquals(2, cars.length);
		// drivering_length 12.5 comes back as 12500, so the parsed mileage is the JSON value times
		// 1000.
		assertEquals(12500, cars[0].totalMileage);
		assertEquals("2013-12-01 00:00:00", cars[0].insuranceDate.toString());
		assertEquals("", cars[1].carGenerationId);
		assertTrue(UserCar.storeUserCars("u1", cars));

		UserCar loaded = new UserCar();
		assertTrue(loaded.load(cidOf("c1")));
		// The parsed car has no cid until it is stored, so the loaded cid is copied onto it before
		// the toString of both are compared.
		cars[0].cid = loaded.cid;
		assertEquals(cars[0].toString(), loaded.toString());
		assertEquals(3, loaded.speedCorrect);
		assertEquals("VIN1", loaded.vinManually);
		// getGetObdVinManual finds the manual VIN through the current session's box MAC, which is
		// set to car c1's mac.
		SessionInfo.getCurrent().obdMac = "box-1";
		assertEquals("VIN1", Manager.getInstance().getGetObdVinManual());

		cars[1].licensePlate = "P-3";
		// Storing c2 again with a new plate must update its row: the count below stays at 2.
		assertTrue(UserCar.storeUserCars("u1", new UserCar[] { cars[1] }));
		assertTrue(loaded.load(cidOf("c2")));
		assertEquals("P-3", loaded.licensePlate);
		Cursor count = db.rawQuery("select count(*) from CarInfo", null);
		count.moveToFirst();
		assertEquals(2, count.getInt(0));
		count.close();
	}

	@Test
	public void unknownUsersMissingArraysAndMissingCarsAreRefused() throws Exception {
		UserCar[] cars = UserCar.createArrayFromJson(new JSONObject(REPLY));
		assertFalse(UserCar.storeUserCars("nobody", cars));
		assertFalse(UserCar.storeUserCars("u1", null));
		assertEquals(0, UserCar.createArrayFromJson(new JSONObject("{}")).length);
		// No row has cid 12345, so load reports false.
		assertFalse(new UserCar().load(12345));
	}
}
