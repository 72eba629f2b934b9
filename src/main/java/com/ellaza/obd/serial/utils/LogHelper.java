/*
 * Static wrappers that pass a tag, a message and, for errors, a throwable straight to
 * android.util.Log.
 */
package com.ellaza.obd.serial.utils;

import android.util.Log;

/**
 * 串口及升级日志输出.
 */
public final class LogHelper {

	private LogHelper() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg, Throwable throwable) {
		Log.e(tag, msg, throwable);
	}
}
