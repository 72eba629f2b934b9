package com.ellaza.obd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.ellaza.mapdal.Logger;
import com.ellaza.mapdal.NativeEnv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK入口: keeps the application context, hands the SDK's events to its listeners, and opens the
 * box. Events: 2 box connected (data: address), 3 box connect failed, 86 firmware EventData, 87
 * connected for upgrade, 89 ATI timeout, 92 data thread stopped for upgrade.
 */
public final class Manager {

	private static final String TAG = "Manager";

	/** Java system property that names the upgrade server, e.g. http://127.0.0.1:8080. */
	public static final String SERVER_HOST_PROPERTY = "com.ellaza.obd.server";

	private static final String KEY_ADAPTER_ENABLED = "obd_adapter_enabled_by_sdk";

	/** getState(): the command link is closed. */
	static final int STATE_CLOSED = 0;
	/** getState(): the command link is open and no trip runs. */
	static final int STATE_READY = 4;

	public interface Listener {
		void onEvent(int event, Object data);
	}

	/** Data that the upgrade server is told about the box. */
	public static final class OtaSpecial {
		/** VIN read from the box, null when it gives none. */
		public String vin;
	}

	private static final Manager sInstance = new Manager();

	/** A copy is iterated, so a listener may remove itself while it is notified. */
	private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
	private Context mContext;
	private volatile boolean mPrepareUpgrade = false;

	private Manager() {
	}

	public static Manager getInstance() {
		return sInstance;
	}

	/**
	 * The SDK's start: keeps the application context.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		NativeEnv.init(mContext);
	}

	Context getContext() {
		return mContext;
	}

	public void addListener(Listener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	public void notifyObdListeners(int event, Object data) {
		Logger.d(TAG, "event " + event + ": " + data);
		for (Listener listener : mListeners) {
			listener.onEvent(event, data);
		}
	}

	/**
	 * Records whether this SDK turned the adapter on, in the app's preferences.
	 *
	 * @return whether the flag was stored.
	 */
	public boolean setAdapterEnabledFlag(boolean enabled) {
		return PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putBoolean(KEY_ADAPTER_ENABLED, enabled).commit();
	}

	public boolean getAdapterEnabledFlag() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(KEY_ADAPTER_ENABLED, false);
	}

	/**
	 * @return 0 while the command link is closed, 4 while it is open. The native engine's trip
	 *         states 5 and 6 do not arise here.
	 */
	public int getState() {
		return isBluetoothConnected() ? STATE_READY : STATE_CLOSED;
	}

	/** The box's ATI reply, null when it gives none. */
	public String getOBDVersion() {
		return DeviceService.getInstance().getATIResponse();
	}

	/**
	 * Connects the box at that address. On success it becomes the session's box and event 2 (87
	 * after prepareUpgradeBox) is sent with the address; on failure event 3.
	 */
	public boolean openDevice(String address) {
		ObdContext.getInstance().getSerialPortManager().connect(address);
		if (!isBluetoothConnected()) {
			notifyObdListeners(3, address);
			return false;
		}
		SessionInfo.getCurrent().obdMac = address;
		int event = mPrepareUpgrade ? 87 : 2;
		mPrepareUpgrade = false;
		notifyObdListeners(event, address);
		return true;
	}

	SdkHttpHandler createHttpHandler() {
		return new SdkHttpHandler();
	}

	/**
	 * Reads the VIN from the box (0902): the characters of the hex bytes that follow each line's
	 * header and frame number.
	 */
	OtaSpecial getOtaSpecial() {
		OtaSpecial special = new OtaSpecial();
		String reply = DeviceService.getInstance().executeCommand("0902\r");
		if (reply != null) {
			StringBuilder vin = new StringBuilder();
			for (int[] line : Device.lines(reply, "4902")) {
				for (int i = 1; i < line.length; i++) {
					if (line[i] != 0) {
						vin.append((char) line[i]);
					}
				}
			}
			special.vin = vin.length() > 0 ? vin.toString() : null;
		}
		return special;
	}

	/** The manually set VIN of the session's car, null when none. */
	String getGetObdVinManual() {
		String mac = SessionInfo.getCurrent().obdMac;
		if (mac == null) {
			return null;
		}
		Cursor c = getUserDb().rawQuery("select vin_manual from CarInfo where mac=?", new String[] { mac });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The upgrade server, from the system property SERVER_HOST_PROPERTY. */
	static String getObdSDKTripServerHost() {
		return System.getProperty(SERVER_HOST_PROPERTY);
	}

	SQLiteDatabase getUserDb() {
		return Db.getInstance(mContext).getWritableDatabase();
	}

	boolean isBluetoothConnected() {
		return ObdContext.getInstance().getSerialPortManager().getConnectionState()
				== ConnectManager.CONNECTION_STATE_CONNECTED;
	}

	boolean isDataReaderThreadRunning() {
		return DeviceService.getInstance().isDeviceThreadRunning();
	}

	/** Stops DeviceService's data thread, waits for it, then sends event 92. */
	void stopReadThreadForUpgrage() {
		DeviceService.getInstance().stopDeviceThread();
		notifyObdListeners(92, null);
	}

	/** The next successful openDevice sends event 87 instead of 2. */
	void prepareUpgradeBox() {
		mPrepareUpgrade = true;
	}
}
