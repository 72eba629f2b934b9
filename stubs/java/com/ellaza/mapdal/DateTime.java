package com.ellaza.mapdal;

/**
 * Stand-in for the date and time value of the maker's mapdal library.
 */
public class DateTime {

	public short hour;
	public short minute;
	public short second;
	public short year;
	public short month;
	public short day;

	public DateTime(short hour, short minute, short second, short year, short month, short day) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
	}
}
