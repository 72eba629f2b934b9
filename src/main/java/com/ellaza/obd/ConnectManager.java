/*
 * Defines the abstract contract for a link to an OBD adapter. Implementations switch the adapter
 * on, scan, connect by address, exchange commands as strings or bytes, and disconnect. Progress is
 * reported to the Listener given to init, as plain int codes from Event, with Error codes and
 * ErrorInfo describing failures.
 */
package com.ellaza.obd;

import android.content.Context;

import com.ellaza.obd.serial.comond.IOSecurityException;
import com.ellaza.obd.serial.comond.ReadTimeoutException;

import java.io.IOException;

public abstract class ConnectManager {

    /**
     * These are plain ints rather than an enum, so onEvent receives them as its event argument
     * without any range check.
     */
    public static class Event {
        public static final int scanStatred = 0;
        public static final int scanFinished = 1;
        public static final int scanFailed = 2;
        public static final int found = 3;
        public static final int connectStarted = 4;
        public static final int connectSucc = 5;
        public static final int connectFailed = 6;
        public static final int disconnected = 7;
    }
    
    public static class Error {
        public static final int none = 0;
        public static final int noAdapter = 1;
        public static final int invalidDeviceAddress = 2;
        public static final int remoteDeviceNotExist = 3;
        public static final int createConnectionFailed = 4;
        public static final int adapterOff = 5;
        public static final int hasBeenDisconnected = 6;
    }
    
    /**
     * The state values rise from 0 to 3 toward connected, so a test such as state >=
     * CONNECTION_STATE_CONNECTING matches both connecting and connected.
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_WAIT_START = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    
    /**
     * This class is an inner class, not a static nested one, so an instance can only be created
     * through an existing manager, as in manager.new ErrorInfo(code, msg, data).
     */
    public class ErrorInfo {
        public String msg = null;
        public int errCode = 0;
        public Object data = null;
        
        public ErrorInfo(int errCode,String msg, Object data) {
            this.msg = msg;
            this.errCode = errCode;
            this.data = data;
        }
    }
    
    public static interface Listener {
        public void onEvent(int event,Object obj, Object data);
    }
    
    private static final String TAG = "ConnectManager";
    
    /**
     * Callers must handle both IOException and IOSecurityException.
     */
    public abstract void init(Context context,Listener listener,Object data) throws IOException, IOSecurityException;

    public abstract void cleanup();
    
    public abstract void connect(String address);
    
    
    /**
     * The flag is static, so a change made here applies to every ConnectManager subclass and
     * instance in the process, not only the caller's.
     */
    protected static void setUseBle(boolean value) {
        useBleManager = value;
    }

    private static boolean first = true;
    
    private static boolean useBleManager = true;


    public abstract boolean adapterIsEnabled();
    
    public abstract boolean enableAdapter(boolean enable);

    public abstract String getATIresponse(byte[] data, byte max);
    
    public abstract int getConnectionState();


    public abstract boolean startLeScan();
    
    /**
     * This delegates to startLeScan, so a subclass that overrides only startLeScan changes both
     * entry points.
     */
    public boolean startScan() {
        return startLeScan();
    }

    public abstract void stopLeScan();
    
    public abstract void disconnect();
    
    public abstract String sendAndReceive(String cmd, byte max) throws IOException, ReadTimeoutException;

    public abstract  boolean sendData(String cmd) throws IOException, ReadTimeoutException;
    
    /**
     * This byte overload lets callers send raw bytes without first converting them to a command
     * string.
     */
    public abstract  boolean sendData(byte[] cmd) throws IOException, ReadTimeoutException;

    public abstract String recevieData(byte max);
    
    

}
