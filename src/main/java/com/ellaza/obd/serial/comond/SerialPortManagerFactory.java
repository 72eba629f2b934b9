/*
 * Each call builds a new serial-port ConnectManager, which rejects an empty path or a negative
 * baud rate.
 */
package com.ellaza.obd.serial.comond;

import com.ellaza.obd.ConnectManager;

/**
 * 
 * 串口连接管理器工厂。
 */
public class SerialPortManagerFactory {
	public static ConnectManager create(String serialportPath, int baudrate,
			int timeout) {
		return new CommondSerialPortManager(serialportPath, baudrate, timeout);
	}
}
