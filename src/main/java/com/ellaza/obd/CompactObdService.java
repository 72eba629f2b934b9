/*
 * Ties DeviceService's lifetime to this Android service: onCreate initializes it with the service
 * as context and onDestroy cleans it up; binding is not offered.
 */
package com.ellaza.obd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ellaza.mapdal.Logger;

/**
 * 后台OBD服务: holds the OBD link (DeviceService) while it runs.
 */
public class CompactObdService extends Service {

	private static final String TAG = "CompactObdService";

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			DeviceService.getInstance().init(this);
		} catch (Exception e) {
			// A failed init is only logged, so the service still starts without the OBD link.
			Logger.e(TAG, "DeviceService init failed: " + e);
		}
	}

	@Override
	public void onDestroy() {
		DeviceService.getInstance().cleanup();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
