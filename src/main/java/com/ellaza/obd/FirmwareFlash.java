/*
 * Updates an OBD box's firmware in two ways. The flash path opens an insecure RFCOMM socket to the
 * session's box address. A Handler then sends ATBOOT every 50 ms and reconnects when needed; once
 * the box answers 0x15, the bin file is streamed in 256-byte segments, and a final ATBOOT ends the
 * transfer before the socket closes. The upgradeBox path instead works through the Manager
 * singleton: it stops the reader thread, opens the device or starts at once, waits for Manager
 * events in onEvent, then passes the file to a FirmwareUpdateManager and relays its progress. Both
 * paths report through the same Firmware.UpgradeCallback field.
 */
package com.ellaza.obd;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ellaza.android.log.Log;
import com.ellaza.android.log.LogTag;
import com.ellaza.obd.serial.ota.FirmwareUpdateCallback;
import com.ellaza.obd.serial.ota.FirmwareUpdateManager;
import com.ellaza.obd.serial.ota.OtaCacheDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 升级到盒子的硬件中
 */
public class FirmwareFlash implements Manager.Listener {
    
    /**
     * Used by closeblue to stop CompactObdService and by beginUpgradeBox to clear the OTA cache on
     * success.
     */
    private  Context mContext;

    public FirmwareFlash(Context context) {
		this.mContext = context;
	}
    
    
	private static final String TAG = LogTag.OTA.getTagName();
    private static final boolean D = true;
    /**
     * Service record UUID that connectBt uses to create the insecure RFCOMM socket.
     */
    public static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    /**
     * startFlash, atBoot and flush post status text under this code, but the Handler takes no
     * action for it.
     */
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int FILE_SELECT_CODE = 4;

    /**
     * Sent by viewOsVersionRun, which then reads the reply up to the '>' prompt.
     */
    public static final String CMD_ATI = "ATI\r\n";
    /**
     * Sent in two places during a flash: repeatedly by atBoot until the box answers, and once by
     * reboot after the last segment.
     */
    public static final String CMD_ATBOOT = "ATBOOT\r";

    private static final int MSG_DEFAULT = 0;
    /**
     * Re-posted every 50 ms until atBoot reads a 0x15 first byte and removes it.
     */
    private static final int MSG_ATBOOT = 11;
    protected static final int MSG_CONNECT_BT = 12;
    /**
     * Reconnect check on the same 50 ms cycle as MSG_ATBOOT, and removed together with it.
     */
    protected static final int MSG_CHECK_BT = 13;
    protected static final int MSG_FLUSH = 14;
    
    /**
     * Every segment carries exactly this many data bytes; a short read is zero-padded up to it.
     */
    private static final int PACKET_SIZE = 256;

    // Lock shared by the ATBOOT write and the flush start
    private static final String FLUSHING_W = "FLUSHING_W";
    
    // Layout Views
    private ListView mConversationView;
    private EditText mOutEditText;
    private Button mSendButton;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    private Button button_bin;
    private Button button_view;

    /**
     * flash and upgradeBox both overwrite these two fields, so a second call redirects the results
     * of an update already running.
     */
    private Firmware.VersionInfo mVersionInfo;
	private Firmware.UpgradeCallback mUpgradeCallback;
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected String viewOsVersionRun(){
        StringBuffer strBuf = new StringBuffer();
        if(null != mBluetoothSocket && mBluetoothSocket.isConnected()){
        	try {
        		OutputStream writer = mBluetoothSocket.getOutputStream();
        		writer.write(CMD_ATI.getBytes("UTF-8"));
        		writer.flush();
        		InputStream reader = mBluetoothSocket.getInputStream();
        		int read = 0;
        		while(0 <= (read = reader.read())){
        			if(0 == read){
        				continue;
        			}
        			if('>' == read){
        				strBuf.append((char) read);
        				break;
        			}
        			if(read >= 32) {
        				strBuf.append((char) read);
        			} else{
        				strBuf.append(read);
        			}
        		}
        		if(D) Log.d(TAG, "viewOsVersionRun:" + strBuf.toString() + "___out___");
        	} catch (IOException e) {
        		e.printStackTrace();
        		if(D) Log.d(TAG, "viewOsVersionRun IOException");
        		try {
        			if(null != mBluetoothSocket){
        				mBluetoothSocket.close();
        			}
        		} catch (IOException e1) {
        			e1.printStackTrace();
        		}
        		mBluetoothSocket = null;
        		strBuf.append("viewOsVersionRun IOException");
        	}
        } else{
        	if (D) Log.d(TAG, "viewOsVersionRun !isConnected");
        	strBuf.append("viewOsVersionRun !isConnected");
        }
        return strBuf.toString();
    }

    /**
     * Flashes the bin file of the given version to the box over Bluetooth.
     */
    
	public void flash(Firmware.VersionInfo mVersionInfo, Firmware.UpgradeCallback mUpgradeCallback){
		this.mVersionInfo = mVersionInfo;
		this.mUpgradeCallback = mUpgradeCallback;
		// Only the bin file's path is used here; startFlash takes the box address from the current
		// session.
		startFlash(mVersionInfo.getBinFile().getAbsolutePath());
	}

    /**
     * Connects to the box and schedules the ATBOOT / flush sequence.
     *
     * @param bin_file_path path of the bin file to flash.
     */
    private void startFlash(String bin_file_path ) {
    	// With no box address or no file path, the method returns before any callback is made, so
    	// the caller hears nothing.
    	mMacAddress = SessionInfo.getCurrent().obdMac;
    	if(TextUtils.isEmpty(mMacAddress)){
    		return;
    	}
    	this.bin_file_path = bin_file_path;
        if (TextUtils.isEmpty(this.bin_file_path)) {
            return;
        }
        // The old socket is dropped so that connectBt builds a fresh one, and inflash is reset so
        // that atBoot does not return early.
        if (null != mBluetoothSocket) {
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mBluetoothSocket = null;
        }
        inflash = false;
        // Runs on the calling thread and blocks in connect(). If the connect fails, the
        // MSG_CHECK_BT loop below retries it.
        connectBt();
        mHandler.sendEmptyMessage(MSG_FLUSH);

        Message msg = mHandler.obtainMessage();
        msg.what = MESSAGE_WRITE;
        msg.obj = "REBOOTING".getBytes();
        mHandler.sendMessage(msg);
        // Both loops start 500 ms from now and then re-arm themselves every 50 ms.
        mHandler.sendEmptyMessageDelayed(MSG_ATBOOT, 500);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_BT, 500);
    }

    // Drives the ATBOOT retries and Bluetooth reconnect checks
    private final Handler mHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that builds FirmwareFlash. All
        // handling, including the blocking connect inside checkBt, therefore runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Connection state changes are only logged; every listed state falls through to
                // break.
                case MESSAGE_STATE_CHANGE:
                    if (D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case ObdService.STATE_CONNECTED:
                    
                        case ObdService.STATE_CONNECTING:
                    
                        case ObdService.STATE_LISTEN:
                        case ObdService.STATE_NONE:
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    break;
                case MESSAGE_TOAST:
                  
                    break;
                case MSG_ATBOOT:
                    // Re-armed on every tick, but a new thread starts only when the last one has
                    // ended, so a box that does not answer ATBOOT holds up one thread, not one per
                    // tick. Once inflash is set a new thread returns at once.
                    mHandler.sendEmptyMessageDelayed(MSG_ATBOOT, 50);
                    if (null != listenInThread && listenInThread.isAlive()) {
                        break;
                    }
                    listenInThread = new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            atBoot();
                        }
                    });
                    listenInThread.start();
                    break;
                case MSG_CHECK_BT:
                    // checkBt reconnects only when the socket is missing or not connected, so once
                    // a connection is up each tick does nothing.
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_BT, 50);
                    checkBt();
                    break;
                case MSG_CONNECT_BT:
                    connectBt();
                    break;
                case MSG_FLUSH:
                    
                    break;
                default:
                    break;
            }
        }
    };
    
    
    /**
     * The ATBOOT worker; the MSG_ATBOOT case keeps at most one of these alive at a time.
     */
    private Thread listenInThread;
	/**
	 * Keeps connectBt from starting a second connect while one is already under way.
	 */
	private boolean connecting;
	/**
	 * Set by atBoot on a 0x15 reply and cleared by flush when it ends. While it is set, atBoot and
	 * reboot return at once.
	 */
	private boolean inflash;
	private String mMacAddress;
	private BluetoothDevice mBluetoothDevice;
    private BluetoothSocket mBluetoothSocket;
	private String bin_file_path;
    /**
     * Sends ATBOOT and reads one chunk of the reply. A 0x15 first byte stops both 50 ms loops,
     * sets inflash, and runs flush on this worker thread, which still holds this object's monitor.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private synchronized void atBoot() {
		if(D) Log.d(TAG, "atBoot in");
		// A thread that the 50 ms loop starts once flashing has begun ends here.
		if(inflash){
			return;
		}
		if(null != mBluetoothSocket && mBluetoothSocket.isConnected()){
			try {
				int read = 0;
		        byte[] buffer = new byte[1024];
		        synchronized (FLUSHING_W) {
			        OutputStream writer = mBluetoothSocket.getOutputStream();
			        writer.write(CMD_ATBOOT.getBytes("UTF-8"));
			        writer.flush();
				}
		        InputStream reader = mBluetoothSocket.getInputStream();
		        StringBuffer strBuf = new StringBuffer();
		        // This read blocks until the box sends something. The thread stays alive
		        // meanwhile, so the Handler does not start another. Only the first byte is
		        // examined.
		        if ((read = reader.read(buffer)) > 0) {
		        	byte c = buffer[0];
		        	if(0x15 == c){
		        		// Both loops are removed before flushing so that checkBt cannot replace
		        		// the socket in the middle of the transfer.
		        		mHandler.removeMessages(MSG_ATBOOT);
		        		mHandler.removeMessages(MSG_CHECK_BT);
		        		inflash = true;
		        		if(D) Log.d(TAG, "___out0x15___" + MyByte.toHexString(c) + "___out___");
		        		strBuf.append(c);
		        	} else{
		        		strBuf.append(MyByte.toHexString(c));
		        	}
		        }
		        if(D) Log.d(TAG, "___out_strBuf___" + strBuf.toString() + "___out___");
		        if(D) Log.d(TAG, "atBoot done");
				synchronized (FLUSHING_W) {
					if (inflash) {
						// start flush
						Message msg = mHandler.obtainMessage();
                        msg.what = MESSAGE_WRITE;
                        msg.obj = "flushing bin started...".getBytes();
                        mHandler.sendMessage(msg);
						flush(bin_file_path);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(D) Log.d(TAG, "atBoot IOException");
				try {
					if(null != mBluetoothSocket){
						mBluetoothSocket.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// With the field null, the next MSG_CHECK_BT tick reconnects and a later
				// MSG_ATBOOT tick retries.
				mBluetoothSocket = null;
			}
		}else{
			if(D) Log.d(TAG, "atBoot !isConnected");
		}
		if(D) Log.d(TAG, "atBoot out");
	}

    /** 
     * Writes the bin file to the box in PACKET_SIZE segments, then reboots it.
     */
	private synchronized void flush(String flash_file_path) {
		// Needs a connected socket and a readable file. Every path ends by clearing inflash, and
		// both failure paths report FLASH_FAILED with a null file.
		if(null != mBluetoothSocket && mBluetoothSocket.isConnected()){
			FileInputStream fin = null;
			try {
				OutputStream writer = mBluetoothSocket.getOutputStream();
		        byte[] rspData = new byte[1024];
		        
		    	File file = new File(flash_file_path);
		    	fin = new FileInputStream(file);
		    	byte[] dataBuf = new byte[PACKET_SIZE]; 
		    	int read = 0;
		    	int id = 1;
		    	UploadSeg seg = new UploadSeg(file.length());
		    	// Example: a 600-byte file is read as 256, 256 and 88 bytes. The third chunk gets
		    	// 168 zero bytes appended, so three full segments are sent before CMD_END.
		    	while ((read = fin.read(dataBuf)) > 0) {
		    		if (read < PACKET_SIZE) {
		    			for(int i = read; i < PACKET_SIZE; i++){
		    				dataBuf[i] = 0;
		    			}
		    		}
		    		seg.setData(dataBuf);
		    		// id is 1 and is passed unchanged with every segment.
		    		seg.swUpBootWrite((byte) id, writer);
		    		if (D) Log.d(TAG, "___seg0___" + seg.toString() + "___seg1___");
		    		// response: 0x06 means the segment was accepted
		    		InputStream reader = mBluetoothSocket.getInputStream();
		    		// Waits for the box's reply to each segment before the next one is read. The
		    		// reply fills rspData, but only its first byte is checked.
		    		if (reader.read(rspData) <= 0) {
		    			throw new IOException("no reply to segment");
		    		}
		    		if (D) Log.d(TAG, "___flushing0___" + Integer.toHexString(rspData[0]&0xFF) + "___flushing1___");
		    		if (D) Log.d(TAG, "___rsp.start___"+UploadSeg.bytes2String(rspData)+"\n___rsp.end___");
		    		// Any other first byte aborts the loop through the catch block, which reports
		    		// FLASH_FAILED.
		    		if (6 != rspData[0]) {
		    			throw new IOException("segment rejected: " + rspData[0]);
		    		}
		    	}
		    	// Marks the end of the transfer after the last data segment.
		    	seg.swUpBootWrite(UploadSeg.CMD_END, writer);
		    	if (D) Log.d(TAG, "___seg0_0x04___" + seg.toString() + "___seg1___");
	    		InputStream reader = mBluetoothSocket.getInputStream();
	    		if (reader.read(rspData) <= 0) {
	    			throw new IOException("no reply to the end of transfer");
	    		}
	    		if (D) Log.d(TAG, "___flushed0___" + Integer.toHexString(rspData[0]&0xFF) + "___flushed1___");
	    		if (D) Log.d(TAG, "___rsp.start___"+UploadSeg.bytes2String(rspData)+"\n___rsp.end___");
	    		// Only a first byte of 21 is treated as rejection. Any other value, including 6,
	    		// continues to the success path.
	    		if (6 != rspData[0] && 21 == rspData[0]) {
	    			throw new IOException("end of transfer rejected");
	    		}
		    	fin.close();
		    	fin = null;
		    	
		    	if(D) Log.d(TAG, "flush done");
		    	// success notify
		    	Message msg = mHandler.obtainMessage();
				msg.what = MESSAGE_WRITE;
				msg.obj = "flushing bin done.".getBytes();
				mHandler.sendMessage(msg);
		    	// Must be cleared before reboot, which returns without sending anything while
		    	// inflash is set.
		    	inflash = false;
		    	// Sends ATBOOT, then closes and nulls the socket. The later FLASH_OK callback runs
		    	// with no open connection.
		    	reboot();
		    	if(null != mUpgradeCallback){
		    		// FLASH_OK is reported on this path; FLASH_FAILED on IOException (also when the
		    		// box rejects a segment or the end) or when there is no connected socket.
		    		mUpgradeCallback.onFlashResult(Firmware.UpgradeCallback.STATUSCODE_FLASH_OK, null);
		    	}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		if(D) Log.d(TAG, "flush failed");
	    		// failed notify
		    	Message msg = mHandler.obtainMessage();
				msg.what = MESSAGE_WRITE;
				msg.obj = "flushing bin failed.".getBytes();
				mHandler.sendMessage(msg);
				if(null != mUpgradeCallback){
					mUpgradeCallback.onFlashResult(Firmware.UpgradeCallback.STATUSCODE_FLASH_FAILED, null);
				}
				if (null != fin) {
					try {
						fin.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
	    	}
		}else{
			if(D) Log.d(TAG, "flush null != mBluetoothSocket && mBluetoothSocket.isConnected()");
			Message msg = mHandler.obtainMessage();
			msg.what = MESSAGE_WRITE;
			msg.obj = "flushing bin socket failed.".getBytes();
			mHandler.sendMessage(msg);
			if(null != mUpgradeCallback){
				mUpgradeCallback.onFlashResult(Firmware.UpgradeCallback.STATUSCODE_FLASH_FAILED, null);
			}
		}
		// Reached on every path, so a failed flush also leaves atBoot free to run again.
		inflash = false;
	}

	/**
	 * Does nothing if inflash is set. If the write fails, the socket is closed and nulled on that
	 * path too.
	 */
	private void reboot(){
		if(D) Log.d(TAG, "reboot in");
		if(inflash){
			return;
		}
		if(null != mBluetoothSocket && mBluetoothSocket.isConnected()){
			try {
			    OutputStream writer = mBluetoothSocket.getOutputStream();
		        writer.write(CMD_ATBOOT.getBytes("UTF-8"));
		        writer.flush();
		        
	    		if(D) Log.d(TAG, "atBoot BluetoothSocket.close()");
		        try {
					if(null != mBluetoothSocket){
						mBluetoothSocket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				mBluetoothSocket = null;
				
			} catch (IOException e) {
				e.printStackTrace();
				if(D) Log.d(TAG, "atBoot IOException");
				try {
					if(null != mBluetoothSocket){
						mBluetoothSocket.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mBluetoothSocket = null;
			}
		}else{
			if(D) Log.d(TAG, "reboot !isConnected");
		}
		if(D) Log.d(TAG, "reboot out");
	}


	protected void checkBt() {
		// The field is read once into a local, so the null check and the isConnected check look at
		// the same socket.
		BluetoothSocket socket = mBluetoothSocket;
		if(null == socket || !socket.isConnected()){
			connectBt();
		}
	}
	
	/**
	 * Looks up the device again only when the stored address has changed. When it opens a socket,
	 * that socket is installed only if connect() leaves it connected.
	 */
	protected void connectBt() {
		if(null == mBluetoothDevice 
				|| !mBluetoothDevice.getAddress().equals(mMacAddress)){
			mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMacAddress);
		}
		BluetoothSocket socket = mBluetoothSocket;
	    if (null == socket 
    		|| !socket.isConnected()) {
	    	// A call made while another connect is still running returns at once.
	    	if(connecting ) return;
	    	connecting = true ;
	        if(null != socket){
	    		try {
		        	socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    		mBluetoothSocket = null;
	    	}
			BluetoothSocket tmp = null;
		    try {
		    	tmp = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
		    	if(!tmp.isConnected()){
		    		tmp.connect();
		    		if(tmp.isConnected()){
		    			mBluetoothSocket = tmp;
		    		}
		    	}
			} catch (IOException e) {
				e.printStackTrace();
				if (null != tmp) {
					try {
						tmp.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// A failed connect also shuts down BluetoothManager and stops CompactObdService
				// through closeblue. The next try comes from the MSG_CHECK_BT loop.
				closeblue(mBluetoothDevice);
				if(null != mBluetoothSocket){
					try {
						mBluetoothSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					mBluetoothSocket = null;
				}
			}
	    }
		// Cleared on every path, including when the socket was already connected and nothing was
		// attempted.
		connecting = false ;
	}
	
	private void closeblue(BluetoothDevice btDev) {
		BluetoothManager.OTA_INFLUSHING = true;
		BluetoothManager.getInstance().cleanup();
		Intent serviceIntent = new Intent(mContext, CompactObdService.class);
		mContext.stopService(serviceIntent);
	}


	/**
	 * Set true when upgradeBox starts and by onStart, and set false on error, on completion, on
	 * event 3 and after event 87.
	 */
	private boolean mIsUpgrading = false;

	/**
	 * 升级到盒子中
	 * @param versionInfo 升级的文件信息
	 * @param callback 升级结果的回调
	 */
	public void upgradeBox(Firmware.VersionInfo versionInfo, Firmware.UpgradeCallback callback) {
		this.mVersionInfo = versionInfo;
		this.mUpgradeCallback = callback;
		mIsUpgrading = true;

		// The listener is registered first so that events caused by stopReadThreadForUpgrage or
		// openDevice reach onEvent.
		Manager.getInstance().addListener(this);
		Log.e("zc", "whw -->> upgradeBox");
		if(Manager.getInstance().isBluetoothConnected()){
			Log.e("zc", "bluetoothIsConnected");
			if(Manager.getInstance().isDataReaderThreadRunning()){
				Log.e("zc", "dataReaderThreadIsRunning");
				// The upgrade then starts from onEvent when event 92 arrives.
				Manager.getInstance().stopReadThreadForUpgrage();
			}else{//数据读取线程是没有在运行的
				//立即重启升级
			    Log.e("zc", "whw -->> dataReaderThreadIsNotRunnig");
				Manager.getInstance().removeListener(this);
				beginUpgradeBox();
			}
		}else{
			Log.e("zc", "begin bluetoothIsNotConnected");
			Manager.getInstance().prepareUpgradeBox();
			mMacAddress = SessionInfo.getCurrent().obdMac;
			// The listener is removed only when openDevice returns false. Otherwise it stays to
			// receive event 87 or 3.
			boolean openDeviceFailed = Manager.getInstance().openDevice(mMacAddress);
			if(!openDeviceFailed){
				Log.e("zc", "openDeviceSuccessed");
				Manager.getInstance().removeListener(this);
			}
		}
	}
	
	private void beginUpgradeBox(){
		// The serial port manager is cleaned up before the update starts;
		// ObdContext.getSerialPortManager builds a new one the next time it is asked.
		ObdContext.getInstance().getSerialPortManager().cleanup();
		String fileName = mVersionInfo.getBinFile().getAbsolutePath();
		final File binFile = new File(fileName);
		// ObdContext calls the factory on every request, so each upgrade gets its own update
		// manager.
		FirmwareUpdateManager firmwareUpdateManager = ObdContext.getInstance().getFirmwareUpdateManager();
		firmwareUpdateManager.updateFirware(binFile, new FirmwareUpdateCallback() {

			@Override
			public void onStart(File binFile) {
				android.util.Log.i("TAG", "### ============ start!   " + binFile);
				if (null != mUpgradeCallback) {
					// Progress is reported out of 100, and onStart reports 1 before the update
					// manager sends any progress.
					mUpgradeCallback.onFlashProgress(1, 100);
				}
				mIsUpgrading = true;
			}

			@Override
			public void onProgress(int progress) {
				android.util.Log.i("TAG", "### ============ " + progress);
				if (null != mUpgradeCallback) {
					mUpgradeCallback.onFlashProgress(progress, 100);
				}
			}

			@Override
			public void onError(Exception exception) {
				android.util.Log.e("TAG", "### ============ERROR: " + exception.getMessage());
				if (mUpgradeCallback != null) {
					// Unlike the flush path, this path and onComplete pass the bin file with the
					// result.
					mUpgradeCallback.onFlashResult(Firmware.UpgradeCallback.STATUSCODE_FLASH_FAILED, binFile);
				}
				mIsUpgrading = false;
			}

			@Override
			public void onComplete() {
				android.util.Log.i("TAG", "### ============ complete");
				if (null != mUpgradeCallback) {
					mUpgradeCallback.onFlashResult(Firmware.UpgradeCallback.STATUSCODE_FLASH_OK, binFile);
				}
				mIsUpgrading = false;
                //清除升级缓存文件
                OtaCacheDirectory.clearCache(mContext);
			}
		});
	}
	
	@Override
	public void onEvent(int type, Object data) {
		// Codes 92, 3 and 87 are the only events handled; all others are ignored.
		switch (type) {
		// reader thread closed
		case 92:
			// 安全的重启升级
			beginUpgradeBox();
			Manager.getInstance().removeListener(this);
			break;
		
		// obd connect failed
		case 3:
			if(D) Log.d(TAG,"EVENT_obdConnectFailed"); 
			 //连接失败要做的事情
			if(D) Log.d(TAG,"Manager.getInstance().removeListener");
			if(D) Log.d(TAG,"Flash failed!!!"); 
			mUpgradeCallback.onFlashResult(Firmware.UpgradeCallback.STATUSCODE_FLASH_FAILED,null);
			Manager.getInstance().removeListener(this);
			mIsUpgrading = false;
			break;
		// connected for upgrade
		case 87:
			if(D) Log.d(TAG,"EVENT_connectedForUpgrade"); 
				//连接成功做的事情
			if(D) Log.d(TAG,"Manager.getInstance().removeListener");
			Manager.getInstance().removeListener(this);
			beginUpgradeBox();
			// onStart sets this back to true once the update manager begins.
			mIsUpgrading = false;
			break;
		default:
			break;
		}
		
	}
	
}
