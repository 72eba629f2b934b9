/*
 * Checked exception for a serial read that timed out, with an optional message.
 */
package com.ellaza.obd.serial.comond;

public class ReadTimeoutException extends Exception {

	public ReadTimeoutException() {
		super();
	}

	public ReadTimeoutException(String detailMessage) {
		super(detailMessage);
	}

}
