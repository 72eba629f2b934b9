/*
 * Builds the update stack: one serial connection for the given port, the synchronous updater that
 * uses it, and the proxy that runs the updater in the background.
 */
package com.ellaza.obd.serial.ota.impl;

import com.ellaza.obd.serial.ota.FirmwareUpdateManager;

public final class FirmwareUpdateManagerCreator {

    private FirmwareUpdateManagerCreator(){}

    public static FirmwareUpdateManager create(String portName){
        OtaSerailPortConnection otaSerailPortConnection = new OtaSerailPortConnection(portName);
        return new FirmwareUpdateProxy(new FirmwareUpdateManagerImpl(otaSerailPortConnection));
    }
}
