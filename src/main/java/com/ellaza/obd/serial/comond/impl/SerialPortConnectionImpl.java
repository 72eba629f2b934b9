/*
 * Wraps a SerialPort as a request/reply link: start opens the port, sendAndReceive writes a
 * request and polls the input until a chunk ends in '>', and stop closes both streams. A null
 * input stream marks the link closed, so isClosed is true before start and after stop. Every
 * stream access is synchronized on the instance, so concurrent callers get their replies in turn.
 */
package com.ellaza.obd.serial.comond.impl;

import android_serialport_api.SerialPort;

import com.ellaza.obd.serial.comond.IOSecurityException;
import com.ellaza.obd.serial.comond.ReadTimeoutException;
import com.ellaza.obd.serial.comond.SerialPortConnection;
import com.ellaza.obd.serial.utils.LogHelper;
import com.ellaza.obd.serial.utils.OutputStringUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口连接. The methods are synchronized, so the threads that send commands take turns.
 */
class SerialPortConnectionImpl implements SerialPortConnection {

	private static final String TAG = "SerialPortConnection";

	private static final byte TEMINAL_CMD = '>';
	/**
	 * Milliseconds slept between polls while no bytes are available.
	 */
	private static final int POLL_INTERVAL = 5;

	private final String mPath;
	private final int mBaudrate;
	private final int mTimeout;

	private InputStream mInputStream;
	private OutputStream mOutputStream;

	SerialPortConnectionImpl(String path, int baudrate, int timeout) {
		mPath = path;
		mBaudrate = baudrate;
		mTimeout = timeout;
	}

	@Override
	public synchronized boolean isClosed() {
		return mInputStream == null;
	}

	@Override
	public synchronized void start() throws IOException, IOSecurityException {
		try {
			SerialPort serialPort = new SerialPort(new File(mPath), mBaudrate, 0);
			mInputStream = serialPort.getInputStream();
			mOutputStream = serialPort.getOutputStream();
		} catch (SecurityException e) {
			// Opening the device can throw SecurityException, which is rewrapped as the checked
			// IOSecurityException.
			throw new IOSecurityException(e);
		}
	}

	@Override
	public synchronized void stop() {
		close(mInputStream);
		close(mOutputStream);
		// Nulled after closing, so isClosed reports true and sendAndReceive refuses with an
		// IOException until start runs again.
		mInputStream = null;
		mOutputStream = null;
	}

	private static void close(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			LogHelper.e(TAG, "## close " + e.getMessage(), e);
		}
	}

	/**
	 * Drops what the box sent unasked (such as the late reply to a request that timed out), writes
	 * the request, and reads until '>' or until no '>' came within the timeout.
	 */
	@Override
	public synchronized byte[] sendAndReceive(byte[] request) throws IOException, ReadTimeoutException {
		if (isClosed()) {
			throw new IOException("串口未打开");
		}
		// Bytes buffered before the write belong to an earlier exchange; without this drain they
		// would be returned at the start of this reply.
		int stale = mInputStream.available();
		if (stale > 0) {
			mInputStream.read(new byte[stale]);
		}
		mOutputStream.write(request);
		mOutputStream.flush();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// The deadline is not extended by incoming bytes and is checked only when nothing is
		// available, so after mTimeout the first empty poll throws even if earlier chunks arrived.
		long deadline = System.currentTimeMillis() + mTimeout;
		while (true) {
			int available = mInputStream.available();
			if (available > 0) {
				byte[] buffer = new byte[available];
				int read = mInputStream.read(buffer);
				reply.write(buffer, 0, read);
				// Only a chunk's last byte is tested: a '>' followed by more bytes in the same
				// chunk does not end the read.
				if (read > 0 && buffer[read - 1] == TEMINAL_CMD) {
					byte[] bytes = reply.toByteArray();
					LogHelper.d(TAG, "## " + OutputStringUtil.transferForPrint(bytes));
					return bytes;
				}
			} else if (System.currentTimeMillis() > deadline) {
				throw new ReadTimeoutException("no reply to " + OutputStringUtil.transferForPrint(request)
						+ " within " + mTimeout + " ms");
			} else {
				try {
					Thread.sleep(POLL_INTERVAL);
				} catch (InterruptedException e) {
					// An interrupt while waiting becomes an IOException, so the caller sees the
					// exchange fail.
					throw new IOException(e);
				}
			}
		}
	}

	@Override
	public String getSerialportName() {
		return mPath;
	}
}
