/*
 * Connects an OBD adapter through the ConnectManager supplied by ObdContext and relays connection,
 * scan and vehicle-data events to a native library. init registers a listener that turns
 * ConnectManager events into native event codes, and it starts a DeviceThread when a connection
 * succeeds. That thread initializes a Device, then polls it and pushes ServiceEvents to native
 * code on the main thread until it is stopped, a delivery returns -1, or the device becomes
 * invalid. A flag kept by Manager records whether this code switched the Bluetooth adapter on, so
 * that cleanup can switch it off again. init must run first: most connect, scan and command
 * methods only log an error before it, and cleanup stops the thread before releasing the
 * connection manager.
 */
package com.ellaza.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ellaza.android.log.Log;
import com.ellaza.android.log.LogTag;
import com.ellaza.mapdal.Logger;
import com.ellaza.mapdal.NativeEnv;
import com.ellaza.obd.serial.comond.IOSecurityException;
import com.ellaza.obd.serial.comond.ReadTimeoutException;
import com.ellaza.obd.serial.utils.LogHelper;

import java.io.IOException;
import java.util.UUID;

/**
 * OBD服务类(只能是单例), 提供几个与OBD连接、与OBD通讯有关的服务.<br>
 */
public final class DeviceService {

    /**
     * Holder idiom: the JVM creates the instance once, on the first call to getInstance, because a
     * class is initialized only on first use.
     */
    private static final class SingleHolder {
        public static final DeviceService instance = new DeviceService();
    }

    public static DeviceService getInstance() {
        return SingleHolder.instance;
    }

    // -----------------------------------------
    private static final String TAG = "DeviceService";
    /**
     * While true, the found event's object is passed as a String for both the address and the
     * name, instead of being read from a BluetoothDevice.
     */
    private boolean testSerial = true;

    /* 连接延迟时间. (单位:ms) */
    private static final long CONNECT_DELAY = 5 * 1000;

    /**
     * Static init guard: init and cleanup flip it, and the connect, scan and command methods check
     * it before touching mConnectManager.
     */
    private static boolean mInited = false;
    private boolean mHasBluetoothAdminPermission = false;
    private boolean mAutoControlBluetoothAdapter = true;

    /**
     * Assigned once in the constructor from ObdContext's serial port manager.
     */
    private ConnectManager mConnectManager;
    private ConnectHandler mConnectHandler = null;

    private DeviceThread mObdThread = null;
    private Device mDevice = null;
    /**
     * Handed to each DeviceThread that the connectSucc event creates.
     */
    private int mDeviceType = 0;

    private DeviceService() {
        mConnectManager = ObdContext.getInstance().getSerialPortManager();
    }

    /**
     * Same as init(context, true), so this code may switch the Bluetooth adapter on and later off
     * by itself.
     */
    public void init(Context context) throws IOException, IOSecurityException {
        this.init(context, true);
    }

    /**
     * A second call only logs an error. mInited is set last, so if mConnectManager.init or
     * nativeInit throws, the flag stays false and init can be called again.
     */
    public void init(Context context, boolean autoControlBluetoothAdapter) throws IOException, IOSecurityException {
        if (mInited == false) {
            Logger.d(TAG, "Begin - init");

            this.mAutoControlBluetoothAdapter = autoControlBluetoothAdapter;

            mConnectHandler = new ConnectHandler();

            // This flag is always true here. The adapter is marked as enabled by this code only
            // with mAutoControlBluetoothAdapter and while it is off, as connectObdDevice does.
            mHasBluetoothAdminPermission = true;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The flag is recorded before any scan or connect, so cleanup can later tell that this
            // code turned the adapter on.
            if (mHasBluetoothAdminPermission && mAutoControlBluetoothAdapter && adapter != null && !adapter.isEnabled()) {
                Manager.getInstance().setAdapterEnabledFlag(true);
            }

            // The listener runs for every ConnectManager event, and no second argument is passed.
            mConnectManager.init(context, new ConnectManager.Listener() {

                @Override
                public void onEvent(int event, Object obj, Object data) {
                    Log.i(TAG, "whw mConnectManager.init  event == " + event);
                    // Any event code not listed reaches default and throws a RuntimeException in
                    // whichever thread delivered the event.
                    switch (event) {
                    case ConnectManager.Event.scanStatred:
                        Logger.d(TAG, "ConnectManager.Event.scanStatred");
                        break;
                    case ConnectManager.Event.scanFinished:
                        Logger.d(TAG, "ConnectManager.Event.scanFinished");
                        nativeOnEvent(Event.scanDeviceFinished, null);
                        break;
                    case ConnectManager.Event.scanFailed:
                        Logger.d(TAG, "ConnectManager.Event.scanFailed");
                        nativeOnEvent(Event.scanDeviceFailed, null);
                        break;
                    case ConnectManager.Event.found: {
                        Logger.d(TAG, "ConnectManager.Event.found");
                        // The object is cast to BluetoothDevice before testSerial is checked, so
                        // the cast runs on both paths.
                        BluetoothDevice device = (BluetoothDevice) obj;
                        if (testSerial) {
                            nativeOnDeviceInfoReceived((String) obj, (String) obj);
                        } else {
                            nativeOnDeviceInfoReceived(device.getAddress(), device.getName());
                        }
                    }
                        break;
                    case ConnectManager.Event.connectStarted:
                        Log.i(TAG,"whw -->> ConnectManager.Event.connectStarted  == ");
                        nativeOnEvent(Event.connectStarted, (String) obj);
                        break;
                    case ConnectManager.Event.connectSucc:
                        nativeOnEvent(Event.connectSucc, (String) obj);
                        Log.i(TAG,"whw -->> ConnectManager.Event.connectSucc (String) data == "+obj);
                        // Only one polling thread exists at a time. A repeated connectSucc while a
                        // thread is alive starts nothing new.
                        if (!isDeviceThreadRunning()) {
                            mObdThread = new DeviceThread(mDeviceType);
                            mObdThread.start();
                        }
                        break;
                    case ConnectManager.Event.connectFailed:
                        // For a failed connection the object is an ErrorInfo, and only its data
                        // field goes to native code as the address string.
                        ConnectManager.ErrorInfo errorInfo = (ConnectManager.ErrorInfo) obj;
                        nativeOnEvent(Event.connecteFailed, (String) errorInfo.data);
                        break;
                    case ConnectManager.Event.disconnected:
                        LogHelper.i(TAG,"## 收到 事件 disconnected");
                        nativeOnEvent(Event.disconnect, (String) obj);
                        LogHelper.i(TAG,"## 发起串口连接断开事件");
                        break;
                    default:
                        throw new RuntimeException("[ConnectManager.Listener.onEvent] UNKNOW EVENT: event(" + event + "), Shouldn't reach here!");
                    }
                }
            }, null);

            // Native code receives the singleton, which gives it the instance that its callbacks
            // (executeCommand and the others) run on.
            nativeInit(SingleHolder.instance);

            mInited = true;
            Logger.d(TAG, "End - init");
        }else {
            Logger.e(TAG, "Has initialized somewhere!");
        }
    }

    /**
     * Without a prior init this only logs. Otherwise it tears down in order: thread, connection
     * manager, then the adapter if this code enabled it.
     */
    public void cleanup() {
        if (mInited) {
            Logger.d(TAG, "Begin - cleanup");

            // Cleared before teardown, so methods called while cleanup runs take their
            // uninitialized branch.
            mInited = false;

            // Blocks until the polling thread has exited, so no loop round is still running when
            // the connection manager is cleaned up.
            stopDeviceThread();

            mConnectManager.cleanup();

            if (mAutoControlBluetoothAdapter) {
                // 检查本代码是否是最后打开蓝牙硬件的, 并且蓝牙设备已开启.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // True only if a scan, connect, init or enableAdapter(true) recorded that this
                // code enabled the adapter.
                boolean isEnabledByThis = Manager.getInstance().getAdapterEnabledFlag();
                if (isEnabledByThis == false) {
                    Logger.w(TAG, "Get adapter flag failed!");
                }

                // The adapter is disabled only when this code recorded enabling it and it is still
                // on. An adapter that was already on is left alone.
                if (adapter != null && isEnabledByThis && adapter.isEnabled()) {
                    Logger.e(TAG, "Disable adapter!");
                    adapter.disable();
                }
                // The flag is reset whether or not the adapter was disabled, so the next session
                // starts with a clean flag.
                if (false == (Manager.getInstance().setAdapterEnabledFlag(false))) {
                    Logger.w(TAG, "[cleanup] Set adapter flag failed, opened by others!");
                } else {
                    Logger.d(TAG, "[cleanup] Set adapter flag successfully, opened by others!");
                }
            }

            Logger.d(TAG, "End - cleanup");
        } else {
            Logger.e(TAG, "[cleanup] -> Uninitialized!");
        }
    }

    /**
     * True only while a thread object exists and has not finished run.
     */
    boolean isDeviceThreadRunning() {
        return mObdThread != null && mObdThread.isAlive();
    }

    /**
     * needStop sets the loop's stop flag and marks the Device invalid, and join waits for run to
     * end. After an interrupted join the reference is still dropped.
     */
    void stopDeviceThread() {
        if (mObdThread != null) {
            mObdThread.needStop();
            try {
                mObdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mObdThread = null;
        }
    }

    /**
     * Returns a new random (type 4) UUID string on each call.
     */
    String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Passes the event to NativeEnv.runInMainThread and returns that call's result. The callback
     * itself always returns 0 after handing event and data to nativeOnServiceEvent.
     */
    int sendEvent(final ServiceEvent event) {

        // The posted callback hands the event to the native engine. DeviceThread treats a -1
        // result from this call as the signal to stop.
        return NativeEnv.runInMainThread(new NativeEnv.RunInMainThread() {
            @Override
            public int onRun(Object arg0) {
                nativeOnServiceEvent(event.event, event.data);
                return 0;
            }
        }, event);
    }

    /**
     * 配置Event实例
     *
     */
    protected static final class ServiceEvent {
        /* 数据准备 */
        public static final int dataPrepared = 2;
        /* 启动行程. */
        public static final int tripStarted = 3;
        /* 停止行程. */
        public static final int tripStopped = 4;
        /**
         * Sent by DeviceThread when the device becomes invalid after disconnectObdDevice set
         * mDisconnectManually.
         */
        public static final int disconnectManually = 5;

        /**
         * Sent with an Integer holding the ObdInitError code when device initialization fails.
         */
        public static final int dataPreparedFailed = -2;
        /* 断开连接超时. */
        public static final int disconnectTimeout = -4;

        /* 数据更新. */
        public static final int dataUpdated = 1001;
        /* CarCheckup操作完成. */
        public static final int carCheckedUp = 1002;
        /**
         * Sent after clearDTCs, with an Integer holding that call's result.
         */
        public static final int clearDTC = 1003;
        /**
         * Sent with an Integer holding the distance since the codes were cleared.
         */
        public static final int extraData = 1004;
        /* 自定义命令执行后返回的数据. */
        public static final int customCmd = 1005;

        /**
         * One of the codes above. DeviceThread reuses one instance and overwrites both fields
         * before each send.
         */
        public int event;
        /**
         * The payload depends on the code: Device data for dataUpdated, tripStarted and
         * carCheckedUp, an Integer for dataPreparedFailed, clearDTC and extraData, the custom
         * command result for customCmd, otherwise null.
         */
        public Object data;

        public ServiceEvent(int pEvent, Object pData) {
            event = pEvent;
            data = pData;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ServiceEvent [event=").append(event).append(", data=").append(data).append("]");
            return builder.toString();
        }
    }

    /**
     * Codes the ConnectManager listener passes to nativeOnEvent, in a separate number space from
     * ServiceEvent.
     */
    protected static final class Event {

        public static final int connectStarted = 0;
        public static final int connectSucc = 1;
        public static final int connecteFailed = 2;
        public static final int disconnect = 3;

        public static final int deviceInfoReceived = 4;

        public static final int scanDeviceFinished = 5;
        public static final int scanDeviceFailed = 6;
    }

    /**
     * Asks the serial port manager directly, without checking mInited.
     */
    boolean isAdapterEnabled() {
        return ObdContext.getInstance().getSerialPortManager().adapterIsEnabled();
    }

    boolean sendData(byte[] buffer) {
        return false;
    }

    boolean sendCommandRequest(String command) {
        return false;
    }

    /**
     * Only enabling records the flag, so cleanup will later turn off an adapter enabled here.
     * Disabling leaves the flag as it was.
     */
    boolean enableAdapter(boolean enable) {
        if (enable) {
            Manager.getInstance().setAdapterEnabledFlag(true);
        }
        return ObdContext.getInstance().getSerialPortManager().enableAdapter(enable);
    }

    /**
     * Chooses a delayed connect when CompactObdService is running and the adapter is on. For
     * example, with the service running and Bluetooth on, the connect happens 5000 ms later.
     * Otherwise it connects at once.
     */
    private void connectObdDevice(String deviceAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(NativeEnv.isServiceRunning(CompactObdService.class.getName())
                &&(adapter != null) && adapter.isEnabled()){
            connectObdDevice(deviceAddress,false);
        } else {
            connectObdDevice(deviceAddress,true);
        }
    }

    private void connectObdDevice(String deviceAddress, boolean directly) {
        LogHelper.d(TAG,"## 执行了 connectObdDevice");
        Logger.d(TAG, "connectObdDevice: directly = " + directly);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An ongoing discovery is cancelled first, since Android discovery slows down Bluetooth
        // connections.
        if ((adapter != null) && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        if (directly) {
            Logger.d(TAG, "connectObdDevice, directly");

            // Marks the adapter as enabled by this code when it is still off, so cleanup can turn
            // it back off.
            if (adapter != null && !adapter.isEnabled()) {
                Manager.getInstance().setAdapterEnabledFlag(true);
            }

            if (mInited) {
                mConnectManager.connect(deviceAddress);
            } else {
                Logger.e(TAG, "[connectObdDevice] -> Uninitialized!");
            }
        } else {
            Logger.d(TAG, "connectObdDevice, delay");

            // The delayed path does not check mInited here. ConnectHandler later calls back with
            // directly=true, and that call does the check. mConnectHandler exists only after init.
            Message msg = mConnectHandler.obtainMessage();
            msg.what = ConnectHandler.DELAY_CONNECT_MSG;
            msg.obj = deviceAddress;
            mConnectHandler.sendMessageDelayed(msg, CONNECT_DELAY);
        }
    }

    /**
     * Unlike scanObdDeviceList, this neither checks mInited nor touches the adapter flag. It
     * returns the manager's result.
     */
    public boolean startScan(){
       return mConnectManager.startLeScan();

    }

    /**
     * Sets the adapter flag like the direct connect path, then starts a scan only when
     * initialized.
     */
    private void scanObdDeviceList() {
        Logger.d(TAG, "scanObdDeviceList");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            Manager.getInstance().setAdapterEnabledFlag(true);
        }

        if (mInited) {
            mConnectManager.startLeScan();
        } else {
            Logger.e(TAG, "[scanObdDeviceList] -> Uninitialized!");
        }
    }

    private void cancelScanObdDeviceList() {
        Logger.d(TAG, "cancelScanObdDeviceList");
        if (mInited) {
            mConnectManager.stopLeScan();
        } else {
            Logger.e(TAG, "[cancelScanObdDeviceList] -> Uninitialized!");
        }
    }

    String receiveCommandResponse() {
        return null;
    }

    /**
     * The manual flag is set after the disconnect request, and DeviceThread reads it to choose
     * disconnectManually over disconnectTimeout.
     */
    private void disconnectObdDevice() {
        LogHelper.d(TAG,"## 执行了disconnectObdDevice");
        Logger.d(TAG, "disconnectObdDevice");
        if (mInited) {
            Log.i(TAG,"whw mConnectManager.disconnect() == ");
            mConnectManager.disconnect();
            mDisconnectManually = true;
        } else {
            Logger.e(TAG, "[disconnectObdDevice] -> Uninitialized!");
        }
    }

    /**
     * The response text on success. null when uninitialized or when sendAndReceive throws
     * IOException or ReadTimeoutException, which are logged and not rethrown.
     */
    String executeCommandWithLimit(String command,byte limit) {
        Logger.d(TAG, "executeCommand");
        if (mInited) {
            try {
                return mConnectManager.sendAndReceive(command, limit);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(TAG, " ## 串口异常");
            } catch (ReadTimeoutException e) {
                e.printStackTrace();
                Logger.e(TAG, " ## 串口异常");
            }
            return null;
        }
        Logger.e(TAG, "[executeCommand] -> Uninitialized!");
        return null;
    }

    /**
     * Same as executeCommandWithLimit with a fixed second argument of 62.
     */
    String executeCommand(String command) {
        Logger.d(TAG, "executeCommand");
        if (mInited) {
            try {
                return mConnectManager.sendAndReceive(command, (byte)62);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(TAG, " ## 串口异常");
            } catch (ReadTimeoutException e) {
                e.printStackTrace();
                Logger.e(TAG, " ## 串口异常");
            }
            return null;
        }
        Logger.e(TAG, "[executeCommand] -> Uninitialized!");
        return null;
    }

    /**
     * Sends the ATI command ended by a carriage return and returns the reply, with the same null
     * cases as executeCommand.
     */
    String getATIResponse() {
        Log.e(LogTag.GLOBAL,"调用DeviceService.getATIResponse=="+"mInited=="+mInited);
        Logger.d(TAG, "executeCommand");
        if (mInited) {
            String command="ATI"+ "\r";
            try {
                return mConnectManager.sendAndReceive(command, (byte)62);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(TAG, " ## 串口异常");
            } catch (ReadTimeoutException e) {
                e.printStackTrace();
                Logger.e(TAG, " ## 串口异常");
            }
            return null;
        }
        Logger.e(TAG, "[executeCommand] -> Uninitialized!");
        return null;
    }

    /**
     * Upper bound on Device.init attempts per thread start.
     */
    private static final long NUMBER_OF_ATTEMPT = 2;

    /**
     * ObdDevice初始化错误类型. <br>
     */
    protected static class ObdInitError {
        /* 无错误. */
        static final int none = 0;
        /* 无转速信息. */
        static final int rpmInvalid = 1;
        /* 协议尝试失败. */
        static final int noSupportedProtocol = 2;
        /* 其它原因. */
        static final int other = 3;
        /* 被中断. */
        static final int interrupt = 4;
        /* 设备无效。 */
        static final int invalidDevice = 5;
    }

    /**
     * 线程, 循环获取OBD数据, 并执行相关请求操作(启动行程, 停止行程, 车况检测等). <br>
     */
    private static class DeviceThread extends Thread {

        /* 数据更新间隔 200ms */
        private static final long OBD_READING_THREAD_INTERVAL = 200;

        /**
         * Separate from the outer static mInited. It only marks that this thread has done its
         * one-time device initialization.
         */
        private boolean mNeedStop = false;
        private boolean mInited = false;
        /**
         * Used when the no-argument constructor is called. The int constructor overwrites it.
         */
        private int mDeviceType = 2;

        public DeviceThread() {
            super();
        }

        public DeviceThread(int deviceType) {
            this();
            this.mDeviceType = deviceType;
        }

        @Override
        public void run() {
            DeviceService instance = DeviceService.getInstance();

            // Starts as other, so if no attempt succeeds the failure path below runs.
            int initError = ObdInitError.other;
            Device obdDevice = null;

            // One event object is reused for every send in this run.
            ServiceEvent event = new ServiceEvent(ServiceEvent.dataPreparedFailed, null);
            if (!mInited) {
                /* 创建设备实例. */
                instance.mDevice = new Device(mDeviceType);
                // instance.mDevice is shared with needStop and used as the lock around update.
                obdDevice = instance.mDevice;

                /* 最多初始化两次. */
                for (int i = 0; i < NUMBER_OF_ATTEMPT; ++i) {
                    // Example: first attempt returns other (3), second returns none (0), so the
                    // loop stops after two tries. An interrupt (4) stops at once without a retry.
                    initError = obdDevice.init();
                    if (initError == ObdInitError.none || initError == ObdInitError.interrupt) {
                        break;
                    } else {
                        Logger.e(TAG, "Failed to initialize! initerror: " + initError);
                    }
                }

                /* 初始化失败时在主线程中断开设备连接. */
                Logger.d(TAG, "[DeviceThread] initialize error: " + initError);
                // On failure the disconnect is queued on the main thread and dataPreparedFailed
                // reports the error code. On interrupt nothing is sent.
                if (initError != ObdInitError.none && initError != ObdInitError.interrupt) {
                    Logger.d(TAG, "[DeviceThread] Before disconnecting the device in main thread!");
                    NativeEnv.runInMainThread(new NativeEnv.RunInMainThread() {
                        @Override
                        public int onRun(Object arg0) {
                            Log.i(TAG,"whw DeviceService disconnect() == ");
                            DeviceService.getInstance().disconnectObdDevice();
                            return 0;
                        }
                    }, null);

                    event.event = ServiceEvent.dataPreparedFailed;
                    event.data = new Integer(initError);
                    instance.sendEvent(event);

                    Logger.d(TAG, "[DeviceThread] After disconnecting the device in main thread!");
                } else {
                    if (initError == ObdInitError.interrupt) {
                        Logger.d(TAG, "[DeviceThread] Interrupted!");
                    } else {
                        event.event = ServiceEvent.dataPrepared;
                        event.data = null;
                        instance.sendEvent(event);
                    }
                }
                mInited = true;
            }

            // The loop ends when needStop is set, when any sendEvent returns -1, or after the
            // invalid-device branch breaks.
            while (!mNeedStop) {
                if (obdDevice.valid) {
                    /* 更新所有obd数据以及dtc数据. */
                    synchronized (instance.mDevice) {
                        obdDevice.update();
                    }

                    /* 新硬件需要回调时跳过本轮的其余处理. */
                    if (instance.mDevice.isNewHardware && instance.mDevice.shouldCallback) {
                        instance.mDevice.needCheckup = false;
                        continue;
                    }

                    int tripState = Manager.getInstance().getState();
                    // Each round in STATE_READY with a positive rpm sends tripStarted before
                    // dataUpdated.
                    if ((tripState == Manager.STATE_READY) && (obdDevice.data.rpm > 0)) {
                        event.event = ServiceEvent.tripStarted;
                        event.data = obdDevice.data;
                        if (instance.sendEvent(event) == -1) {
                            return;
                        }
                        event.event = ServiceEvent.dataUpdated;
                        event.data = obdDevice.data;
                        if (instance.sendEvent(event) == -1) {
                            return;
                        }
                    } else if (tripState == 5 || tripState == 6) {
                        if (obdDevice.needStopTrip) {
                            // 发送Stop Trip事件
                            obdDevice.data.rpm = 0;
                            obdDevice.data.speed = 0;
                            event.event = ServiceEvent.dataUpdated;
                            event.data = obdDevice.data;
                            if (instance.sendEvent(event) == -1) {
                                return;
                            }

                            event.event = ServiceEvent.tripStopped;
                            event.data = null;
                            if (instance.sendEvent(event) == -1) {
                                return;
                            }
                        } else {
                            event.event = ServiceEvent.dataUpdated;
                            event.data = obdDevice.data;
                            if (instance.sendEvent(event) == -1) {
                                return;
                            }
                        }
                    }

                    /* 车辆检查完毕. */
                    if (obdDevice.needCheckup) {
                        // The request flag is cleared before sending, so a checkup is reported
                        // once even if the send returns -1.
                        obdDevice.needCheckup = false;
                        event.event = ServiceEvent.carCheckedUp;
                        event.data = obdDevice.data;
                        if (instance.sendEvent(event) == -1) {
                            return;
                        }
                    }

                    // Runs every round, before any pending clear request is handled.
                    obdDevice.clearDTCInData();
                    if (obdDevice.needClearDTCs) {
                        int error = obdDevice.clearDTCs();
                        // Cleared before the result is sent, so the clear is not repeated next
                        // round.
                        obdDevice.needClearDTCs = false;
                        event.event = ServiceEvent.clearDTC;
                        event.data = new Integer(error);
                        if (instance.sendEvent(event) == -1) {
                            return;
                        }
                    }

                    /* 获取清码后行驶距离结束. */
                    if (obdDevice.needDistanceSinceCodeCleared) {
                        int distance = obdDevice.getDisanceSinceCodeCleared();
                        obdDevice.needDistanceSinceCodeCleared = false;
                        event.event = ServiceEvent.extraData;
                        event.data = new Integer(distance);
                        if (instance.sendEvent(event) == -1) {
                            return;
                        }
                    }

                    /* 自定义命令请求结束. */
                    if (obdDevice.needCustomCommand) {
                        // endCustomCommandRequest runs only after a send that did not return -1.
                        // On -1 the thread returns with the request still open.
                        event.event = ServiceEvent.customCmd;
                        event.data = obdDevice.customCommandResult;
                        if (instance.sendEvent(event) == -1) {
                            return;
                        }
                        obdDevice.endCustomCommandRequest();
                    }

                    /* 新硬件不休眠. */
                    if (!obdDevice.isNewHardware) {
                        try {
                            Thread.sleep(OBD_READING_THREAD_INTERVAL);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    /* 设备已失效, 状态不为5、6时发送断开事件. */
                    int state = Manager.getInstance().getState();
                    // In state 5 or 6 no disconnect event is sent, but the thread still ends.
                    if (state != 5 && state != 6) {
                        // mDisconnectManually picks between the manual and the timeout event. The
                        // flag is cleared only when delivery does not return -1.
                        event.event = (instance.mDisconnectManually) ? ServiceEvent.disconnectManually : ServiceEvent.disconnectTimeout;
                        event.data = null;

                        if (instance.sendEvent(event) != -1) {
                            instance.mDisconnectManually = false;
                        }
                    }

                    // An invalid device always ends the thread. A new one starts only on a later
                    // connectSucc.
                    break;
                }
            }
        }

        @Override
        public synchronized void start() {
            // Both flags are reset so that run does the device initialization and enters the loop.
            mNeedStop = false;
            mInited = false;
            super.start();
        }

        /**
         * Besides stopping the loop, this marks the shared Device invalid through the singleton.
         */
        public void needStop() {
            this.mNeedStop = true;
            DeviceService service = DeviceService.getInstance();
            service.mDevice.valid = false;
        }
    }

    /**
     * 处理连接延迟操作. <br>
     */
    private static final class ConnectHandler extends Handler {

        public static final int DELAY_CONNECT_MSG = 0;

        /**
         * Every message is treated as a delayed connect: msg.what is not checked, and msg.obj must
         * hold the device address.
         */
        @Override
        public void handleMessage(Message msg) {
            DeviceService service = DeviceService.getInstance();
            service.connectObdDevice((String) msg.obj, true);
        }

    }

    /**
     * Set by disconnectObdDevice and cleared by DeviceThread after it delivers a disconnect event
     * that does not return -1.
     */
    private boolean mDisconnectManually = false;

    static {
        // Loads the library named by Config.LIBRARY when the class is initialized, before any
        // native method below can be called.
        System.loadLibrary(Config.LIBRARY);
    }

    private static native void nativeInit(DeviceService instance);

    private static native void nativeCleanup();

    /**
     * Receives Event codes with an address, or with the ErrorInfo data for connectFailed.
     */
    private static native void nativeOnEvent(int event, String address);

    private static native void nativeOnDeviceInfoReceived(String address, String name);

    private static native void nativeOnServiceEvent(int event, Object data);

}
