package com.ellaza.mapdal;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the environment helpers of the maker's mapdal library: running a callback on the
 * main thread, the network status, and whether a service or an application runs.
 */
public final class NativeEnv {

	/** How long a call from another thread waits for the main thread, in ms. */
	private static final long MAIN_THREAD_WAIT = 2000;

	private static Context sContext;

	private NativeEnv() {
	}

	public interface RunInMainThread {
		int onRun(Object arg);
	}

	/**
	 * Keeps the application context for the calls that take none.
	 */
	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	/**
	 * Runs the callback on the main thread and returns its result: at once on the main thread,
	 * otherwise posted to the main looper and waited for. -1 when it cannot run: the looper does
	 * not take it, the wait is interrupted, or it does not run within MAIN_THREAD_WAIT.
	 */
	public static int runInMainThread(final RunInMainThread callback, final Object arg) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return callback.onRun(arg);
		}
		final int[] result = { -1 };
		final CountDownLatch done = new CountDownLatch(1);
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				result[0] = callback.onRun(arg);
				done.countDown();
			}
		};
		Handler handler = new Handler(Looper.getMainLooper());
		if (!handler.post(task)) {
			return -1;
		}
		try {
			if (done.await(MAIN_THREAD_WAIT, TimeUnit.MILLISECONDS)) {
				return result[0];
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		handler.removeCallbacks(task);
		return -1;
	}

	public static void enforceMainThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Must be called on the main thread!");
		}
	}

	/**
	 * @return 0 no network, 1 a mobile or other network, 2 wifi.
	 */
	public static int getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	public static boolean isServiceRunning(String className) {
		return isServiceRunning(sContext, className);
	}

	/**
	 * Whether a service of that class runs in this application (the only services that
	 * ActivityManager lists to an application).
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			if (service.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a process of that application runs.
	 */
	public static boolean isApplicationRunning(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}
}
