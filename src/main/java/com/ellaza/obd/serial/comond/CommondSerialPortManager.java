/*
 * Wraps one serial-port link as a ConnectManager and reports its progress to a listener. The
 * constructor only stores validated settings; init opens the port and then keeps the listener and
 * user data; connect reopens the port and raises a success or failure event. sendAndReceive then
 * swaps one command for one reply; disconnect and cleanup stop the link and release it. The
 * connection object, the state field and the static testAddress are shared by these methods. Scan
 * calls answer at once, and the raw send and receive methods are not supported.
 */
package com.ellaza.obd.serial.comond;

import android.content.Context;
import android.text.TextUtils;

import com.ellaza.obd.ConnectManager;
import com.ellaza.obd.serial.comond.impl.SerialPortConnectionCreator;
import com.ellaza.obd.serial.utils.LogHelper;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CommondSerialPortManager extends ConnectManager {
	private static final String TAG = "SerialPortManager2";

	private ConnectManager.Listener mListener = null;
	private Object mUserData = null;

	/**
	 * Static, so every instance shares it; connect overwrites it, and the connectStarted,
	 * connectSucc and disconnected events pass it as the address.
	 */
	public static String testAddress = "88:1B:99:06:5D:33";

	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
			"MM-dd HH:mm:ss.SSS", Locale.getDefault());

	/**
	 * Null until the first open and again after disconnect; openSerialPort creates it only when it
	 * is null.
	 */
	private SerialPortConnection mSerialPortConnection;

	// 0: 未连接
	private int state = CONNECTION_STATE_DISCONNECTED;

	private String mSerportPath;// 串口名称,

	private int mBaudrate;// 波特率

	private int mTimeout; // 超时时间

	public CommondSerialPortManager(String serportPath, int baudrate, int timeout) {
		if (TextUtils.isEmpty(serportPath)) {
			throw new InvalidParameterException("未设置串口名称");
		}
		// Only negative values are rejected, so a baud rate of 0 is accepted; timeout is not
		// checked and goes to the creator unchanged.
		if(baudrate < 0){
			throw new InvalidParameterException("未设置波特率");
		}
		mSerportPath = serportPath;
		mBaudrate = baudrate;
		mTimeout = timeout;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaza.obd.ConnectManager#getConnectionState()
	 */
	@Override
	public int getConnectionState() {
		// Only openSerialPort and disconnect change this value.
		return state;
	}

	/**
	 * 更新连接状态
	 * 
	 * @param state
	 */
	private void setConnectionState(int state) {
		this.state = state;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaza.obd.ConnectManager#adapterIsEnabled()
	 */
	@Override
	public boolean adapterIsEnabled() {
		// TODO 需补充串口或usb连接是否可用判断
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaza.obd.ConnectManager#enableAdapter(boolean)
	 */
	@Override
	public boolean enableAdapter(boolean enable) {
		// TODO 需补充打开或者关闭串口或usb
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaza.obd.ConnectManager#init(android.content.Context,
	 * com.ellaza.obd.ConnectManager.Listener, java.lang.Object)
	 */
	@Override
	public void init(Context context, ConnectManager.Listener listener,
			Object userData) throws IOException, IOSecurityException {
		// This runs before the listener is stored, so the first init sends no connectStarted event.
		// If opening throws, the listener and user data stay unset.
		openSerialPort();
		mListener = listener;
		mUserData = userData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaza.obd.ConnectManager#cleanup()
	 */
	@Override
	public void cleanup() {
		// Runs before the listener is cleared, so the disconnected event can still reach it.
		disconnect();
		mListener = null;
		mUserData = null;
	}

	/**
	 * 打开串口连接
	 */
	private void openSerialPort() throws IOException
			, IOSecurityException {
		// connectStarted is sent only when a listener already exists, that is, on reopening through
		// connect().
		if (mListener != null) {
			// 触发消息
			this.mListener.onEvent(ConnectManager.Event.connectStarted, CommondSerialPortManager.testAddress, null );
		}
		// 打开串口
		if (mSerialPortConnection == null) {
			mSerialPortConnection = SerialPortConnectionCreator.create(mSerportPath,mBaudrate,mTimeout);
		}
		// An open connection is reused as it is, without a restart.
		if (mSerialPortConnection.isClosed()) {
			mSerialPortConnection.start();
		}
		// Reached only if create and start did not throw, so a failed open leaves the state
		// unchanged.
		setConnectionState(CONNECTION_STATE_CONNECTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaza.obd.ConnectManager#connect(java.lang.String)
	 */
	@Override
	public void connect(String address) {
		// Stored before opening, so every event raised by this call carries the new address.
		testAddress = address;
		try {
			openSerialPort();
			// 打开串口成功
			raiseConnectSuccessEvent();
		} catch (IOSecurityException e) {
			e.printStackTrace();
			// 打开串口失败
			raiseConnectFailureEvent();
		} catch (IOException e) {
			e.printStackTrace();
			// 打开串口失败
			raiseConnectFailureEvent();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaza.obd.ConnectManager#disconnect()
	 */
	@Override
	public void disconnect() {
		if (mSerialPortConnection == null) {
			return;
		}
		// 关闭串口
		if (mSerialPortConnection.isClosed()) {
			return;
		}
		mSerialPortConnection.stop();
		mSerialPortConnection = null;
		setConnectionState(CONNECTION_STATE_DISCONNECTED);
		raiseDisconnectEvent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaza.obd.ConnectManager#startLeScan()
	 */
	@Override
	public boolean startLeScan() {
		// No scan is done. scanStatred, scanFinished and found are sent synchronously, in that order.
		if (mListener != null) {
			mListener.onEvent(ConnectManager.Event.scanStatred, null, mUserData);
			mListener.onEvent(ConnectManager.Event.scanFinished, null, mUserData);
			mListener.onEvent(ConnectManager.Event.found, null, mUserData);
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaza.obd.ConnectManager#stopLeScan()
	 */
	@Override
	public void stopLeScan() {
		// TODO 串口和USB结束连接设备检测功能
	}
	
	/**
	 * Trailing byte removed from replies in sendAndReceive.
	 */
	public static byte TEMINAL_CMD = '>';

  @Override
  public String sendAndReceive(String ATcmd ,byte ATcmdEndInByte){
		byte[] receive = null;
		String receiveStr = null;
    try {
    	 // This IOException is caught below, so a call with no open port logs, raises disconnected
    	 // and returns null.
    	 if(mSerialPortConnection == null || mSerialPortConnection.isClosed() ){
    		 LogHelper.d(TAG,"## 串口未打开,无法写入数据");
  				throw new IOException("## 串口未打开,无法写入数据");
    	 }
    	 
    	 // Checked after the port, and not caught here, so an empty command reaches the caller as
    	 // a NullPointerException only when the port is open.
    	 if(TextUtils.isEmpty(ATcmd)){
    		 LogHelper.d(TAG,"## 指令内容不能为空");
  				throw new NullPointerException("## 指令内容不能为空");
    	 }
    	 
    	 receive = mSerialPortConnection.sendAndReceive(ATcmd.getBytes());
			
    	 // For the reply bytes "OK>", the last byte matches and "OK" is returned; a lone ">" has
    	 // length 1, so it is returned as ">".
    	 if( receive != null && receive.length > 1 && receive[receive.length -1  ] == TEMINAL_CMD){
     		 receiveStr = new String(receive,0,receive.length-1);
     	 }else if (receive != null){
     		receiveStr = new String(receive);
     	 }
    	
    	
		} catch (IOException e) {
    	e.printStackTrace();
			LogHelper.e(TAG, "## IOException "+e.getMessage(), e);
			//发送断开的消息
			raiseDisconnectEvent();
    } catch (ReadTimeoutException e) {
    	e.printStackTrace();
			LogHelper.e(TAG, "## ReadTimeoutException " + e.getMessage(),e);
			//发送断开的消息
			raiseDisconnectEvent();
    }
		// Null when an exception was caught or the connection gave no reply.
		return receiveStr;
	}


	/**
	 * 触发连接断开Event
	 */
	private void raiseDisconnectEvent() {
		if (mListener != null) {
			mListener.onEvent(ConnectManager.Event.disconnected, testAddress,
					mUserData);
		}
	}

	/**
	 * 触发连接成功Event
	 */
	private void raiseConnectSuccessEvent() {
		if (mListener != null) {
			// 触发消息
			this.mListener.onEvent(ConnectManager.Event.connectSucc, testAddress, null);
		}
	}

	/**
	 * 触发连接失败Event
	 */
	private void raiseConnectFailureEvent() {
		if (mListener != null) {
			// Unlike the other events, the second argument here is an ErrorInfo, not an address.
			this.mListener.onEvent(ConnectManager.Event.connectFailed, new ConnectManager.ErrorInfo(
					ConnectManager.Error.createConnectionFailed,
					"SerialPort open fail!", null), null);
		}
	}

	@Override
	public boolean sendData(String ATcmd) throws IOException
			, ReadTimeoutException {
		// Each of these raw methods always throws, so callers must go through sendAndReceive.
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean sendData(byte[] datas) throws IOException
			,ReadTimeoutException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String recevieData(byte ATcmdEndInByte) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getATIresponse(byte[] resp, byte ATcmdEndInByte) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 获取串口端口名称
	 */
	public String getSerialPortName() {
			// Null before the first open and after disconnect.
			return mSerialPortConnection == null ? null : mSerialPortConnection
					.getSerialportName();
	}
}
