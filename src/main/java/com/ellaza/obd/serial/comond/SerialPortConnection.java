package com.ellaza.obd.serial.comond;

import java.io.IOException;

/**
 * 串口连接: one request and its reply at a time.
 */
public interface SerialPortConnection {

	public boolean isClosed();

	public void start() throws IOException, IOSecurityException;

	public void stop();

	/**
	 * Writes the request and returns the reply up to and including '>'.
	 */
	public byte[] sendAndReceive(byte[] request) throws IOException, ReadTimeoutException;

	public String getSerialportName();
}
