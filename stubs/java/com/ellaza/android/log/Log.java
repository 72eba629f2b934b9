package com.ellaza.android.log;

/**
 * Stand-in for the log of the maker's android log library: logs through android.util.Log, with a
 * LogTag or a plain tag. ds logs a message that may hold sensitive data, at debug level.
 */
public final class Log {

	private Log() {
	}

	public static boolean isLoggable(LogTag tag, int level) {
		return android.util.Log.isLoggable(tag.getTagName(), level);
	}

	public static void d(LogTag tag, String msg) {
		d(tag.getTagName(), msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void ds(LogTag tag, String msg) {
		d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(LogTag tag, String msg) {
		e(tag.getTagName(), msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
