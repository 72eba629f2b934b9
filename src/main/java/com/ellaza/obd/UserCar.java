/*
 * Holds one car owned by a user and moves it between three forms: server JSON, rows of the local
 * SQLite CarInfo table, and these in-memory fields. createArrayFromJson builds instances from the
 * "arrays" list in a server reply. storeUserCars writes them to CarInfo under the local uid found
 * for a userId, matching existing rows by carId. load refills an instance from a CarInfo row
 * chosen by its cid. Dates are stored as UTC millisecond timestamps through Util, and mileages are
 * kept in meters.
 */
package com.ellaza.obd;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ellaza.mapdal.DateTime;
import com.ellaza.mapdal.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述用户所拥有的一辆车的信息。
 */
public final class UserCar {

	private final static String TAG = "[UserCar]";

	/**
	 * 无效的cid。
	 */
	static final int INVALID_CID = -1;
	
	/**
	 * 车型Id，对应服务器的car_model_id字段，新车可为空。
	 */
	public String carGenerationId;
	
	/**
	 * 车牌号码。
	 */
	public String licensePlate;
	
	/**
	 * 保险日期。
	 */
	public DateTime insuranceDate;
	
	/**
	 * 购买日期。
	 */
	public DateTime purchaseDate;
	
	/**
	 * 当前里程，单位为米。
	 */
	public int totalMileage;
	
	/**
	 * 上次保养里程，单位为米。
	 */
	public int lastMaintenanceMileage;
	
	/**
	 * 上次保养时间。
	 */
	public DateTime lastMaintenanceDate;
	
	/**
	 * 对应OBD SN。
	 */
	public String sn;
	
	/**
	 * SN密码。
	 */
	public String snPwd;
	
	/**
	 * 对应OBD蓝牙MAC地址。
	 */
	public String mac;
	
	/**
	 * 对应OBD蓝牙类型。
	 */
	public String btType;
	
	/**
	 * 对应OBD蓝牙名称。
	 */
	public String btName;
	
	/**
	 * 客户端内部(SQLite)CarInfo表的行标识符。
	 */
	int cid;
	
	/**
	 * 对应服务器的car_id字段，初始从服务器返回的数据中获得。
	 */
	String carId;
	
	/**
	 * 速度修正系数。
	 */
	public int speedCorrect;
	
	/**
	 * 车辆VIN码手动设置。
	 */
	public String vinManually;
	
	/**
	 * Builds a car that is not tied to any local row, so cid is INVALID_CID. The four Bluetooth
	 * and device strings start as "", while snPwd and vinManually stay null and speedCorrect stays
	 * 0.
	 */
	public UserCar(String carGenerationId, String licensePlate,
			DateTime insuranceDate, DateTime purchaseDate, int totalMileage,
			int lastMaintenanceMileage, DateTime lastMaintenanceDate, String carId) {
		super();
		this.carGenerationId = carGenerationId;
		this.licensePlate = licensePlate;
		this.insuranceDate = insuranceDate;
		this.purchaseDate = purchaseDate;
		this.totalMileage = totalMileage;
		this.lastMaintenanceMileage = lastMaintenanceMileage;
		this.lastMaintenanceDate = lastMaintenanceDate;
		this.sn = "";
		this.mac = "";
		this.btType = "";
		this.btName = "";
		this.carId = carId;
		this.cid = INVALID_CID;
	}
	
	/**
	 * Same as the public constructor, but takes the cid of an existing CarInfo row.
	 */
	UserCar(String carGenerationId, String licensePlate,
			DateTime insuranceDate, DateTime purchaseDate, int totalMileage,
			int lastMaintenanceMileage, DateTime lastMaintenanceDate,
			String carId, int cid) {
		super();
		this.carGenerationId = carGenerationId;
		this.licensePlate = licensePlate;
		this.insuranceDate = insuranceDate;
		this.purchaseDate = purchaseDate;
		this.totalMileage = totalMileage;
		this.lastMaintenanceMileage = lastMaintenanceMileage;
		this.lastMaintenanceDate = lastMaintenanceDate;
		this.sn = "";
		this.mac = "";
		this.btType = "";
		this.btName = "";
		this.carId = carId;
		this.cid = cid;
	}

	/**
	 * default constructor used for json parsing
	 */
	UserCar() {
		super();
		this.carGenerationId = "";
		this.licensePlate = "";
		// Every field starts non-null, with all-zero DateTime values and empty strings, so a bare
		// instance can be printed or stored.
		this.insuranceDate = new DateTime((short)0, (short)0, (short)0, (short)0, (short)0, (short)0);
		this.purchaseDate = new DateTime((short)0, (short)0, (short)0, (short)0, (short)0, (short)0);
		this.totalMileage = 0;
		this.lastMaintenanceMileage = 0;
		this.lastMaintenanceDate = new DateTime((short)0, (short)0, (short)0, (short)0, (short)0, (short)0);
		this.sn = "";
		this.mac = "";
		this.btType = "";
		this.btName = "";
		this.carId = "";
		this.cid = INVALID_CID;
		// This default of 5 does not survive JSON parsing: createArrayFromJson overwrites it with
		// optInt, which gives 0 when "speedCorrect" is absent.
		this.speedCorrect = 5;
		this.vinManually = "";
	}

	/**
	 * Prints every field except speedCorrect and vinManually.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserCar [carGenerationId=");
		builder.append(carGenerationId);
		builder.append(", licensePlate=");
		builder.append(licensePlate);
		builder.append(", insuranceDate=");
		builder.append(insuranceDate);
		builder.append(", purchaseDate=");
		builder.append(purchaseDate);
		builder.append(", totalMileage=");
		builder.append(totalMileage);
		builder.append(", lastMaintenanceMileage=");
		builder.append(lastMaintenanceMileage);
		builder.append(", lastMaintenanceDate=");
		builder.append(lastMaintenanceDate);
		builder.append(", sn=");
		builder.append(sn);
		builder.append(", mac=");
		builder.append(mac);
		builder.append(", btType=");
		builder.append(btType);
		builder.append(", btName=");
		builder.append(btName);
		builder.append(", cid=");
		builder.append(cid);
		builder.append(", carId=");
		builder.append(carId);
		builder.append(", snPwd=");
		builder.append(snPwd);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * 测试该用户车辆信息是否非空。
	 */
	public boolean isValid() {
		// Only carGenerationId decides validity. A car with a plate but an empty model id is
		// invalid, and that includes one whose server "car_model_id" was null.
		return carGenerationId != null && !TextUtils.isEmpty(carGenerationId);
	}
	
	// 测试用
	static UserCar getDemoCar() {
		// totalMileage 4000000 is in meters, that is 4000 km. carId is empty and cid is
		// INVALID_CID.
		return new UserCar("52d3e9d10a36483d2ceebbbc", "京P66888", new DateTime((short)0, (short)0, (short)0, (short)2013, (short)12, (short)1),
				new DateTime((short)0, (short)0, (short)0, (short)2013, (short)11, (short)22), 4000000, 0, new DateTime((short)0, (short)0, (short)0, (short)0, (short)0, (short)0), "");
	}

	/**
	 * 将从服务器中获取到的一组车辆json对象进行解析并构造成数组返回。
	 * @param jo 为服务器返回的根json对象。
	 * @return 解析得到的UserCar数组，没有"arrays"时返回0长度数组。
	 */
	static UserCar[] createArrayFromJson(JSONObject jo) {
		// optJSONArray returns null both when the key is missing and when its value is not an
		// array, and both cases give an empty result.
		JSONArray ja = jo.optJSONArray("arrays");
		if (ja == null) {
			return new UserCar[0];
		} else {
			// The result has one slot per array element. An element that is not a JSON object
			// leaves its slot null, so callers must skip nulls.
			UserCar[] ret = new UserCar[ja.length()];
			for (int i = 0; i < ja.length(); ++i) {
				JSONObject j = ja.optJSONObject(i);
				if (j != null) {
					ret[i] = new UserCar();
					UserCar c = ret[i];
					// org.json's optString turns a JSON null into the text "null". Mapping it to
					// "" makes isValid report false for such a car.
					if ("null".equals(j.optString("car_model_id"))) {
						c.carGenerationId = "";
					} else {
						c.carGenerationId = j.optString("car_model_id");
					}
					c.licensePlate = j.optString("car_code");
					// optLong gives 0 when the key is missing, and that 0 is still passed to the
					// converter.
					c.insuranceDate = Util.createDateTimeFromUtcTimestampInMs(j.optLong("insure_time"));
					c.purchaseDate = Util.createDateTimeFromUtcTimestampInMs(j.optLong("buy_time"));
					// The server value is multiplied by 1000 into meters and truncated. For
					// example, 12.5 becomes 12500. A missing key gives 0, and anything above about
					// 2147483.647 clamps to Integer.MAX_VALUE under Java's narrowing rule.
					c.totalMileage = (int) (j.optDouble("drivering_length", 0.0d) * 1000);
					c.lastMaintenanceMileage = (int) (j.optDouble("maintain_length", 0.0d) * 1000);
					c.lastMaintenanceDate = Util.createDateTimeFromUtcTimestampInMs(j.optLong("maintain_time"));
					// car_id is the key storeUserCars uses to find an existing CarInfo row.
					c.carId = j.optString("car_id");
					c.sn = j.optString("sn");
					c.snPwd  = j.optString("snPwd");
					c.mac = j.optString("mac");
					c.btType = j.optString("btType");
					c.btName = j.optString("btName");
					c.speedCorrect = j.optInt("speedCorrect");
					c.vinManually = j.optString("vin_manual");
				}
			}
			return ret;
		}
	}
	
	/**
	 * 保存刚从服务器获取到的用户所拥有的车辆到本地数据库。
	 * @param userId 为userId(而不是uid)。
	 * @param userCars 对应每一辆车的信息。
	 */
	@SuppressLint("NewApi")
	static boolean storeUserCars(String userId, UserCar[] userCars) {
		// An empty array passes this check. It still needs the uid lookup to succeed and then
		// returns true without writing anything.
		if (userId == null || userId.isEmpty() || userCars == null) {
			Logger.w(TAG, "[storeUserCars] Illegal parameters!");
			return false;
		}
		SQLiteDatabase db = Manager.getInstance().getUserDb();
		// Maps the external userId to the local uid, which is stored in each CarInfo row.
		Cursor c = db.rawQuery("select uid from UserInfo where userId=?",
				new String[] { userId });
		if (c.moveToFirst()) {
			// ok
		} else {
			Logger.w(TAG, "[storeUserCars] UserId not found!");
			c.close();
			return false;
		}
		// Only the first matching UserInfo row is used.
		final int uid = c.getInt(0);
		c.close();
		for (UserCar uc : userCars){
			// Checks for an existing row separately for each car by carId, to choose between
			// update and insert.
			Cursor cc = db.rawQuery("select cid from CarInfo where carId=?",
					new String[] { uc.carId });
			boolean exists = cc.moveToFirst();
			cc.close();
			ContentValues cv = new ContentValues();
			cv.put("uid", uid);
			cv.put("carId", uc.carId);
			cv.put("licensePlate", uc.licensePlate);
			cv.put("carGenerationId", uc.carGenerationId);
			cv.put("purchaseDate", Util.utcDateTimeToTimestampInMs(uc.purchaseDate));
			cv.put("insuranceDate", Util.utcDateTimeToTimestampInMs(uc.insuranceDate));
			cv.put("mileage", uc.totalMileage);
			cv.put("lastMaintenanceMileage", uc.lastMaintenanceMileage);
			cv.put("lastMaintenanceDate", Util.utcDateTimeToTimestampInMs(uc.lastMaintenanceDate));
			cv.put("sn", uc.sn);
			cv.put("snPwd", uc.snPwd);
			cv.put("mac", uc.mac);
			cv.put("btType", uc.btType);
			cv.put("btName", uc.btName);
			// Rows written here get isModified 0, because their content came straight from the
			// server.
			cv.put("isModified", 0);
			cv.put("speedCorrect", uc.speedCorrect);
			cv.put("vin_manual", uc.vinManually);
			if (exists) { // update
				// An update that touches no row counts as failure. Returning early leaves the cars
				// processed before it already written, since no transaction wraps the loop.
				if (db.update("CarInfo", cv, "carId=?", new String[] { uc.carId }) > 0) {
					continue;
				} else {
					Logger.w(TAG, "[storeUserCars] db.update() fails.");
					return false;
				}
			} else {
				// SQLiteDatabase.insert returns -1 on error, so any row id of 0 or more is
				// success.
				if (db.insert("CarInfo", null, cv) >= 0) {
					continue;
				} else {
					Logger.w(TAG, "[storeUserCars] db.insert() fails.");
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * 从本地SQLite数据库CarInfo表查询id为cid的车辆，填充本类各columns。
	 * @param cid 为CarInfo的内部id。
	 * @return 查询成功返回true，未找到返回false。
	 */
	boolean load(int cid) {
		// The getters below read by position, so this column order must match the indices 0 to 14.
		// snPwd comes last at 14.
		Cursor c = Manager.getInstance().getUserDb().query("CarInfo", new String[] { "carGenerationId", "licensePlate", "insuranceDate",
				"purchaseDate", "mileage", "lastMaintenanceMileage", "lastMaintenanceDate", "carId", "sn", "mac", "btType", "btName", "speedCorrect","vin_manual","snPwd" }, "cid=?",
				new String[] { String.valueOf(cid) }, null, null, null);
		// When no row has this cid, the fields are left untouched and false is returned.
		if (c.moveToFirst()) {
			this.carGenerationId = c.getString(0);
			this.licensePlate = c.getString(1);
			this.insuranceDate = Util.createDateTimeFromUtcTimestampInMs(c.getLong(2));
			this.purchaseDate = Util.createDateTimeFromUtcTimestampInMs(c.getLong(3));
			this.totalMileage = c.getInt(4);
			this.lastMaintenanceMileage = c.getInt(5);
			this.lastMaintenanceDate = Util.createDateTimeFromUtcTimestampInMs(c.getLong(6));
			this.carId = c.getString(7);
			this.sn = c.getString(8);
			this.mac = c.getString(9);
			this.btType = c.getString(10);
			this.btName = c.getString(11);
			// cid is set only after a row was found, so a failed load keeps the old cid.
			this.cid = cid;
			this.speedCorrect = c.getInt(12);
			this.vinManually = c.getString(13);
			this.snPwd= c.getString(14);
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
		
	}
}
