package com.ellaza.obd;

import com.ellaza.obd.serial.utils.OutputStringUtil;

final class MyByte {

	private MyByte() {
	}

	/** Two upper-case hex digits, e.g. "15". */
	static String toHexString(byte b) {
		return OutputStringUtil.toHexString(new byte[] { b });
	}
}
