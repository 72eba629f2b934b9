/*
 * Adds open/closed state and timing on top of OtaSerailPortChannel for the updater. start opens
 * the named port at 115200 baud. sendData and sendAndReceive write, and sendAndReceive then blocks
 * for a reply that ends in a given byte. tryReadOnce polls for pending input up to a timeout.
 * start must succeed before any other I/O call, and a second start is refused until stop clears
 * the channel.
 */
package com.ellaza.obd.serial.ota.impl;

import android.text.TextUtils;

import com.ellaza.obd.serial.utils.LogHelper;

import java.io.IOException;
import java.util.Calendar;

class OtaSerailPortConnection {

    private final static String TAG = OtaSerailPortConnection.class
            .getSimpleName();

    private static final int BAUDRATE = 115200;
    private static final int INTERVAL = 5;

    private OtaSerailPortChannel mOtaSerailPortChannel;
    private String mSerialportName = "";

    /**
     * Tracks whether mOtaSerailPortChannel is set; start and stop change both together.
     */
    private boolean isClosed = true;

    public OtaSerailPortConnection(String serialportName) {
        mSerialportName = serialportName;
    }

    public void start() throws IOException {
        if (TextUtils.isEmpty(mSerialportName)) {
            throw new IOException("串口名称未设置");
        }
        if (mOtaSerailPortChannel != null) {
            throw new IOException("串口已经打开");
        }
        if (!isClosed) {
            throw new IOException("串口已经打开");
        }

        OtaSerailPortChannel channel = new OtaSerailPortChannel();
        // The channel is stored only after open succeeds, so a failed open leaves the connection
        // closed and start can be called again.
        try {
            channel.open(mSerialportName, BAUDRATE);
            mOtaSerailPortChannel = channel;
            isClosed = false;
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new IOException("串口打开失败" + mSerialportName);
        }
    }

    /**
     * Does nothing when the connection was never started, so it can be called more than once.
     */
    public void stop() {
        if (mOtaSerailPortChannel != null) {
            mOtaSerailPortChannel.close();
            mOtaSerailPortChannel = null;
            isClosed = true;
        }
    }

    public void sendData(byte[] data) throws IOException {
        if (mOtaSerailPortChannel == null) {
            throw new IOException("串口未打开");
        }
        if (isClosed) {
            throw new IOException("串口未打开");
        }
        mOtaSerailPortChannel.write(data);
    }

    private byte[] receiveData(byte cmdEnd) throws IOException {
        if (mOtaSerailPortChannel == null) {
            throw new IOException("串口未打开");
        }
        if (isClosed) {
            throw new IOException("串口未打开");
        }
        return mOtaSerailPortChannel.read(cmdEnd);
    }

    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Writes the request, then blocks in the channel's read until cmdEnd arrives.
     */
    public byte[] sendAndReceive(byte[] data, byte cmdEnd) throws IOException {
        sendData(data);
        return receiveData(cmdEnd);
    }

    /**
     * Polls canRead every 5 ms until input appears or more than timeout ms have passed. It returns
     * null on timeout, otherwise whatever readOnce drains. A timeout of 0 skips the wait and may
     * return an empty array. A 200 ms timeout allows about 40 polls.
     */
    public byte[] tryReadOnce(int timeout) throws IOException {
        long startTime = Calendar.getInstance().getTimeInMillis();
        long endTime = 0l;
        boolean timedOut = false;
        /** 判断串口里有没有数据 ***/
        print(TAG, String.format("## 缓冲区数据: %s", mOtaSerailPortChannel.available()));
        if (timeout != 0) {
            do {
                if (mOtaSerailPortChannel.canRead()) break;
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                endTime = Calendar.getInstance().getTimeInMillis();
                if (endTime - startTime > timeout) {
                    timedOut = true;
                    break;
                }
            } while (true);
        }

        if (timedOut) return null;
        return mOtaSerailPortChannel.readOnce();
    }

    private static void print(String tag, String msg) {
        if (FirmwareUpdateManagerImpl.DEBUG) LogHelper.d(tag, msg);
    }
}
