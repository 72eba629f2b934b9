/*
 * Wraps one android_serialport_api SerialPort. open creates the port and its streams, write sends
 * bytes, read collects input up to a terminator byte, and readOnce takes only what is already
 * pending. Most methods synchronize on the instance. open and close set isClosed, but among the
 * I/O methods only write checks it. Log output goes through print, which discards its messages.
 */
package com.ellaza.obd.serial.ota.impl;

import android.text.TextUtils;

import android_serialport_api.SerialPort;

import com.ellaza.obd.serial.utils.OutputStringUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Calendar;

class OtaSerailPortChannel {

	private final static String TAG = OtaSerailPortChannel.class.getSimpleName();
	
	protected SerialPort mSerialPort;
	protected OutputStream mOutputStream;
	protected InputStream mInputStream;
	private DataInputStream mDataInputStream;

	private boolean isClosed = true;

	public static boolean DEBUG = true;

	public synchronized void open(String name, int baudrate) throws IOException {
		if (TextUtils.isEmpty(name))
			throw new InvalidParameterException("未设置串口名称");
		// Only negative values are rejected here; zero passes on to SerialPort.
		if ( baudrate < 0)
			throw new InvalidParameterException("未设置波特率");

		print(TAG, "## [打开串口] name = " + name + ", baudrate = " + baudrate);
			mSerialPort = new SerialPort(new File(name), baudrate, 0);
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			
			// DataInputStream supplies readByte, which blocks until one byte arrives and throws
			// EOFException when the stream ends.
			mDataInputStream = new DataInputStream(mInputStream);
			isClosed = false;
		print(TAG, "## [打开串口] OK");
	}

	public synchronized boolean isClosed() {
		return isClosed;
	}

	/**
	 * Each close failure is printed and skipped, so the remaining streams still get closed before
	 * the flag is set.
	 */
	public synchronized void close() {
		if (mDataInputStream != null) {
			try {
				mDataInputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		isClosed = true;
		print(TAG, "## 关闭串口");
	}

	public synchronized void write(byte[] data) throws IOException {
		if(data == null)
			throw new NullPointerException();
		if(data.length == 0)
			throw new InvalidParameterException("发送给串口的指令结束字节长度不能为0");
		String msg = OutputStringUtil.transferForPrint(data);
		print(TAG, String.format("##### [写入] len=%s, 字节=%s, 内容=%s", data.length, OutputStringUtil.toHexString(data), msg.substring(0, (msg.length() > 15  ? 15 : msg.length()) - 1)));
		if (mOutputStream == null)
			throw new IOException("写入数据时，发现串口已经关闭");
		if (isClosed)
			throw new IOException("写入数据时，发现串口已经关闭");
		
		mOutputStream.write(data, 0, data.length);
	}

	/**
	 * The connection uses this only to log the pending byte count.
	 */
	public int available() throws IOException {
		return mInputStream.available();
	}

	/**
	 * Checks without blocking that at least one byte is pending; returns false when the port was
	 * never opened.
	 */
	public synchronized boolean canRead() throws IOException {
		if (mInputStream == null)
			return false;

		return mInputStream.available() > 0;
	}

	/**
	 * Reads one byte at a time until cmdEnd is seen, or until 1024 bytes came without it. No
	 * timeout applies. The returned array ends with cmdEnd unless it is 1024 bytes long.
	 */
	public synchronized byte[] read(byte cmdEnd) throws IOException {
		if (mInputStream == null)
			throw new IOException("串口未打开");
		
		// The terminator is stored as well, so a reply of ACK then CR comes back as the two bytes
		// 06 0D.
		byte[] buffer = new  byte[1024];
		int readByte = 0;
		byte byte_;
		long startTime = Calendar.getInstance().getTimeInMillis();
		do {
			byte_ = mDataInputStream.readByte();
			buffer[readByte] = byte_;
			readByte++;
		} while (byte_ != cmdEnd && readByte < buffer.length);
		
		// Copies only the bytes read, so the result holds 1 to 1024 bytes.
		byte[] bytes = new byte[readByte];
		System.arraycopy(buffer, 0, bytes, 0, bytes.length);
		long endTime = Calendar.getInstance().getTimeInMillis();
		long interval = (endTime - startTime);
		print(TAG, String.format("##### [读取] len=%s, 耗时=%s, 内容=%s, 字节=%s", 1, interval, OutputStringUtil.transferForPrint(bytes), OutputStringUtil.toHexString(bytes)));
		return bytes;
	}
	
	/**
	 * Empty body, so every log call in this class is dropped, although its arguments, including
	 * the hex conversions, are still built.
	 */
	private static void print(String tag, String msg){
	}

	/**
	 * Drains only what available() reports at each step, at most 1024 bytes; the rest stays
	 * pending. Returns an empty array, never null, when nothing is pending.
	 */
	public byte[] readOnce() throws IOException {
		if (mInputStream == null)
			throw new IOException("串口未打开");
		
		byte[] buffer = new  byte[1024];
		int readByte = 0;
		byte byte_;
		long startTime = Calendar.getInstance().getTimeInMillis();
		// With 5 bytes pending this returns those 5; a reply still on its way can arrive split
		// across two calls.
		while (readByte < buffer.length && canRead()) {
			byte_ = mDataInputStream.readByte();
			buffer[readByte] = byte_;
			readByte++;
		}
		
		byte[] bytes = null;
		if (readByte == 0) {
			bytes = new byte[0];
		}else {
			bytes = new byte[readByte];
			System.arraycopy(buffer, 0, bytes, 0, bytes.length);
		}
		long endTime = Calendar.getInstance().getTimeInMillis();
		long interval = (endTime - startTime);
		print(TAG, String.format("##### [读取] len=%s, 耗时=%s, 内容=%s, 字节=%s", 1, interval, OutputStringUtil.transferForPrint(bytes), OutputStringUtil.toHexString(bytes)));
		print(TAG, String.format("##### 缓存区剩余 %s", mDataInputStream.available()));
		return bytes;
	}
}
