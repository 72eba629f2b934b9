/*
 * Keeps OilCheck's report sync running while the service is started and stops it when the service
 * is destroyed; binding is not offered.
 */
package com.ellaza.obd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台同步服务: runs OilCheck's report sync with the server while it runs.
 */
public class SyncService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		OilCheck oilCheck = OilCheck.getInstance();
		if (!oilCheck.isInited()) {
			oilCheck.init();
		}
		oilCheck.oilCheckSynReportStart();
		// START_STICKY has the system restart the service after killing it; the intent, null on
		// such a restart, is never read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		OilCheck.getInstance().oilCheckSynReportStop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
