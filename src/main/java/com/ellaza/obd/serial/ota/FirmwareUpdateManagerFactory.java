/*
 * Public entry point that passes a serial port name to the impl package and returns the update
 * manager it builds.
 */
package com.ellaza.obd.serial.ota;

import com.ellaza.obd.serial.ota.impl.FirmwareUpdateManagerCreator;

/**
 * 固件升级任务管理类 工厂
 *
 */
public final class FirmwareUpdateManagerFactory {

	private FirmwareUpdateManagerFactory() {
		super();
	}

	public static FirmwareUpdateManager create(String portName){
		return FirmwareUpdateManagerCreator.create(portName);
	}
}
