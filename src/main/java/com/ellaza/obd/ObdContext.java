/*
 * Holds the serial port settings in static fields and a lazily built singleton that owns one
 * shared command ConnectManager. configSerialport must run first: getInstance throws while the
 * port path is empty. getSerialPortManager creates the manager from the settings on first use, and
 * exit cleans it up and clears it so the next request builds a new one with the current settings.
 */
package com.ellaza.obd;

import android.text.TextUtils;

import com.ellaza.obd.serial.comond.SerialPortManagerFactory;
import com.ellaza.obd.serial.ota.FirmwareUpdateManager;
import com.ellaza.obd.serial.ota.FirmwareUpdateManagerFactory;

/**
 * OBD服务上下文环境
 * @usage 先调用{@link #configSerialport(String, int, int, boolean)}配置, 再通过{@link #getInstance()}获取, 调用{@link #exit()}释放串口
 */
public class ObdContext {
    private volatile ConnectManager  mSerialPortManager4Commond;

    // 配置参数
    private static String serialPortPath;
    private static int timeout;
    private static int baudrate;
    private static boolean debug_serialport;
    
    // context 实例
    private static ObdContext instance;
    
    /*init config start*/
    private ObdContext(){
	}
    
    /**
     * 配置串口通信需要的讯息
     * @param serialPortPath 串口设备文件
     * @param baudrate 波特率
     * @param timeout 每次读取超时时间
     * @param debug_serialport 输出串口通信的原始数据
     */
    public static void configSerialport(String serialPortPath, int baudrate, int timeout, boolean debug_serialport) {
        // Changing the settings later does not affect a manager that already exists; it takes
        // effect only after exit.
        ObdContext.serialPortPath = serialPortPath;
        ObdContext.timeout = timeout;
        ObdContext.baudrate = baudrate;
        ObdContext.debug_serialport = debug_serialport;
    }
    
    /*init config end*/
    
    public static ObdContext getInstance() {
		// A null or empty path both trigger this explicit NullPointerException.
		if (TextUtils.isEmpty(serialPortPath)) {
			throw new NullPointerException(
					"在执行 getInstance 方法之前，必须先执行 configSerialport 方法 ");
		}
		if (instance == null) {
			synchronized (ObdContext.class) {
				if (instance == null) {
					instance = new ObdContext();
				}
			}
		}
		return instance;
	}
    
    /**获取串口路径*/
    public static String getSerialPortPath() {
    	return serialPortPath;
	}
    
    /**获取串口通讯超时时间*/
    public static int getTimeout() {
		return timeout;
	}
    
    /**是否输出串口原始数据*/
    public static boolean isDebugSerialport() {
		return debug_serialport;
	}
    
    /**获取串口通讯波特率*/
    public static int getBaudrate() {
		return baudrate;
	}
    
    public ConnectManager getSerialPortManager() {
        // Double-checked creation: the volatile field is read once outside the lock, then again
        // under the ObdContext.class lock, so concurrent callers share a single manager.
        ConnectManager manager = mSerialPortManager4Commond;
        if (manager == null) {
        	synchronized (ObdContext.class) {
                manager = mSerialPortManager4Commond;
                if(manager == null){
                	mSerialPortManager4Commond = manager = SerialPortManagerFactory.create(getSerialPortPath(), getBaudrate(), getTimeout());
                }
            }
        }
        return manager;
    }

    public FirmwareUpdateManager getFirmwareUpdateManager() {
    	// 升级的 时候会涉及到多线程确保新进来的升级拿到一个一致的状态
            return FirmwareUpdateManagerFactory.create(getSerialPortPath());
    }
    
    public void exit(){
        if (mSerialPortManager4Commond != null) {
        	// The field is nulled after cleanup so that getSerialPortManager creates a fresh
        	// manager instead of returning the cleaned-up one.
        	mSerialPortManager4Commond.cleanup();
			mSerialPortManager4Commond = null;
        }
    }
}
