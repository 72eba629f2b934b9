package com.ellaza.obd.serial.ota;

import java.io.File;

/**
 * 固件升级任务管理类实例 通过FirmwareUpdateManagerFactory来创建
 *
 */
public interface FirmwareUpdateManager {

    /**
     * 执行OTA命令
     *
     * @param firmwareFile
     * @param callback
     */
    public abstract void updateFirware(File firmwareFile,
                                       FirmwareUpdateCallback callback);
}
