/*
 * Runs the wrapped updater on an AsyncTask so the calling thread is not blocked, and refuses a new
 * call while the previous task is still pending. As a result, the callback methods are called from
 * the background thread.
 */
package com.ellaza.obd.serial.ota.impl;

import android.os.AsyncTask;

import com.ellaza.obd.serial.ota.FirmwareUpdateCallback;
import com.ellaza.obd.serial.ota.FirmwareUpdateManager;

import java.io.File;

class FirmwareUpdateProxy implements FirmwareUpdateManager {

	private AsyncTask<Void, Void, Void> task;
	private FirmwareUpdateManager firmwareUpdateManager;

	public FirmwareUpdateProxy(FirmwareUpdateManager firmwareUpdateManager) {
		super();
		this.firmwareUpdateManager = firmwareUpdateManager;
	}

	@Override
	public void updateFirware(final File firmwareFile,
			final FirmwareUpdateCallback callback) {
		// A second request made before onPostExecute clears task gets onError and is dropped, not
		// queued.
		if (task != null) {
			if (callback != null)
				callback.onError(new Exception("执行中"));
			return;
		}

		task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					firmwareUpdateManager.updateFirware(firmwareFile, callback);
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null)
						callback.onError(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				task = null;
			}

		};
		task.execute();
	}
}
