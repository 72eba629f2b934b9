/*
 * Reacts to broadcasts that wake the app. A connectivity change starts SyncService, but only when
 * NativeEnv reports network status 2. Any other action checks whether OBDV3HService runs. If it
 * does not, the receiver waits one minute on its Handler and then sends an explicit login-service
 * intent, provided neither that service nor the app is running. Each step is appended to
 * wakeupservice.txt through writeLog, which writes on a new background thread.
 */
package com.ellaza.obd;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.ellaza.mapdal.NativeEnv;
import com.ellaza.obd.serial.utils.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class WakeupSyncServiceReceiver extends BroadcastReceiver {

	private static final String TAG = "SyncServiceReceiver";

	public static final String OBDV3SERVICE_CLASS_NAME = "com.ellaza.android.obd.rearview.lib.services.OBDV3HService";

	/**
	 * Created on the thread that builds the receiver, and postDelayed runs its task on that
	 * thread's looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Holds the component returned by the delayed startService call below.
	 */
	private ComponentName cName;

	public void onHandleMessage(Context context) {
		int net_status = NativeEnv.getNetworkStatus(context);

		if (2 == net_status) { // wifi
			Log.d(TAG, "Current status is wifi!");
			context.startService(new Intent(context, SyncService.class));
		} else {
			Log.d(TAG, "Current status is: " + net_status + "; not wifi!");
			writeLog("Current status is not wifi!" + "\r\n");
		}

	}

	/**
	 * Hands the write to a new thread. writeLogRun is also static synchronized on the class, so
	 * concurrent writers append one at a time.
	 */
	public static synchronized void writeLog(final String message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				writeLogRun(message);
			}
		}).start();
	}

	public static synchronized void writeLogRun(String message) {
		// Creates the app folder, with any parents, before the log file is checked.
		File f = new File(Config.DEFAULT_APP_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(Config.DEFAULT_APP_PATH + "/wakeupservice.txt");
		// 文件不存在时只创建文件，本次不写入
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		long time = System.currentTimeMillis();

		// kk gives hours 1 to 24, so half past midnight prints as 24:30.
		SimpleDateFormat formatter = new SimpleDateFormat("[yyyy-MM-dd kk:mm:ss] ", Locale.getDefault());
		String time_str = formatter.format(new Date(time));

		FileWriter fw = null;
		try {
			// true opens the file in append mode, so earlier entries are kept.
			fw = new FileWriter(f, true); // 追加方式

			fw.write(time_str);
			fw.write(message);
			fw.flush();
			fw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			com.ellaza.android.log.Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			com.ellaza.android.log.Log.e(TAG, e.getMessage());
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {

		String action = null;

		// A null intent is logged as "unknown", which then takes the service-check branch below.
		if (intent != null) {
			action = intent.getAction();
		} else {
			action = "unknown";
		}

		Log.d(TAG, "Begin wakeup the service, action: " + action);

		writeLog("Action: " + action + "\r\n");

		// Only CONNECTIVITY_ACTION leads to the sync path. Every other action, including
		// "unknown", goes to the service check.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			Log.d(TAG, "SyncService!");
			writeLog("Attempt to start synchronize service\r\n");
			onHandleMessage(context);
		} else {
			Log.d(TAG, "Attempt to start compact service!");
			writeLog("Attempt to start compact service\r\n");
			// 如果服务已在运行则退出
			if (NativeEnv.isServiceRunning(context, OBDV3SERVICE_CLASS_NAME)) {
				Log.d(TAG, "WakeupSyncServiceReceiver NativeEnv.isServiceRunning  return == ");
				return;
			} else {
				Log.d(TAG, "Compact service!");

				// The check is repeated after 1000 * 60 = 60000 ms, because either the service or
				// the app may have started during the wait.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						
						if (!NativeEnv.isServiceRunning(context, OBDV3SERVICE_CLASS_NAME) && !NativeEnv.isApplicationRunning(context, context.getPackageName())) {
							LogHelper.d(TAG, "## 准备启动 LOGIN_SERVICE");
							Intent i = new Intent("com.ellaza.obd.LOGIN_SERVICE");
							// setPackage makes the action intent explicit, which startService
							// needs on Android 5.0 and later.
							i.setPackage("com.ellaza.android.obd.rearview");
							i.putExtra("autoRestart", true);
							i.putExtra("needWaitForSignal", false);
							i.putExtra("needConnect", true);
							cName = context.startService(i);
						}
					}
				}, 1000 * 60);
			}

			if (cName != null) {
				Log.d(TAG, "Start service: " + cName.toString());
				writeLog(cName.toString() + "\r\n");
			}
		}

		Log.d(TAG, "End wakeup the service");
	}

	/**
	 * Scans up to 100 running tasks. It returns true when a task whose base activity belongs to
	 * the rearview package has the given class as its top or base activity.
	 */
	private boolean isActivityRunning(Context context, String name) {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(100);

		for (ActivityManager.RunningTaskInfo task : infos) {
			if (task.baseActivity.getPackageName().equals("com.ellaza.android.obd.rearview")) {
				if (task.topActivity.getClassName().equals(name) || task.baseActivity.getClassName().equals(name)) {
					return true;
				}
			}
		}

		return false;
	}

}
