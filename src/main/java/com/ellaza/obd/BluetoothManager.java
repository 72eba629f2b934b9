package com.ellaza.obd;

/**
 * The app's own OBD link, which FirmwareFlash releases so that the flash can take the box. In
 * this build that link is the ConnectManager that ObdContext holds.
 */
final class BluetoothManager {

	/** Set while FirmwareFlash flashes the box. */
	static volatile boolean OTA_INFLUSHING = false;

	private BluetoothManager() {
	}

	static ConnectManager getInstance() {
		return ObdContext.getInstance().getSerialPortManager();
	}
}
