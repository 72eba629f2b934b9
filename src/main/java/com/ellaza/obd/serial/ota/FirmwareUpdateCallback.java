package com.ellaza.obd.serial.ota;

import java.io.File;

/**
 * 用户回调
 *
 */
public interface FirmwareUpdateCallback {

	public void onStart(File firmwareFile);

	/**
	 * OTA执行过程中更新进度
	 *
	 * @param percent
	 *            0~100 之间
	 */
	public void onProgress(int percent);

	/***
	 * OTA执行过程中出现异常
	 *
	 * @param e
	 */
	public void onError(Exception e);

	/**
	 * OTA执行完成
	 */
	public void onComplete();

}
