/*
 * Checked exception for opening the serial port; the no-argument constructor supplies a default
 * message asking to check the serial cable.
 */
package com.ellaza.obd.serial.comond;

public class IOSecurityException extends Exception {

	public IOSecurityException() {
		this("串口连接建立时，有可能发生Security，请检查串口数据线是否通畅稳定");
	}

	public IOSecurityException(String detailMessage) {
		super(detailMessage);
	}

	public IOSecurityException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public IOSecurityException(Throwable throwable) {
		super(throwable);
	}
}
