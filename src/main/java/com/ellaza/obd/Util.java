/*
 * Converts between millisecond timestamps and DateTime fields in UTC, shifting months between
 * Calendar's 0-based and DateTime's 1-based numbering.
 */
package com.ellaza.obd;

import com.ellaza.mapdal.DateTime;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 时间转换, in UTC and to the second.
 */
final class Util {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private Util() {
	}

	static DateTime createDateTimeFromUtcTimestampInMs(long ms) {
		Calendar c = Calendar.getInstance(UTC);
		c.setTimeInMillis(ms);
		return new DateTime((short) c.get(Calendar.HOUR_OF_DAY), (short) c.get(Calendar.MINUTE),
				(short) c.get(Calendar.SECOND), (short) c.get(Calendar.YEAR), (short) (c.get(Calendar.MONTH) + 1),
				(short) c.get(Calendar.DAY_OF_MONTH));
	}

	static long utcDateTimeToTimestampInMs(DateTime dateTime) {
		Calendar c = Calendar.getInstance(UTC);
		// Clearing zeroes the milliseconds, so only whole seconds survive: 1500 ms becomes
		// 00:00:01 on 1970-01-01 and converts back to 1000.
		c.clear();
		c.set(dateTime.year, dateTime.month - 1, dateTime.day, dateTime.hour, dateTime.minute, dateTime.second);
		return c.getTimeInMillis();
	}
}
