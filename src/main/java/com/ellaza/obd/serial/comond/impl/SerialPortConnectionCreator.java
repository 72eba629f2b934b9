/*
 * Each call returns a new SerialPortConnectionImpl, passing the path, baud rate and timeout
 * through unchanged.
 */
package com.ellaza.obd.serial.comond.impl;

import com.ellaza.obd.serial.comond.SerialPortConnection;

public class SerialPortConnectionCreator {

	public static SerialPortConnection create(String serialportPath,int baudrate, int timeout) {
		return new SerialPortConnectionImpl(serialportPath,baudrate, timeout);
	}
}
