package com.ellaza.obd.serial.utils;

/**
 * 串口数据的可读形式.
 */
public final class OutputStringUtil {

	private OutputStringUtil() {
	}

	/**
	 * Each byte as two upper-case hex digits, separated by spaces, e.g. "41 54 0D".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(String.format("%02X", b & 0xFF));
		}
		return builder.toString();
	}

	/**
	 * The bytes as text, with CR and LF shown as \r and \n and other control bytes as [XX].
	 */
	public static String transferForPrint(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			int c = b & 0xFF;
			if (c == '\r') {
				builder.append("\\r");
			} else if (c == '\n') {
				builder.append("\\n");
			} else if (c < 0x20 || c >= 0x7F) {
				builder.append(String.format("[%02X]", c));
			} else {
				builder.append((char) c);
			}
		}
		return builder.toString();
	}
}
