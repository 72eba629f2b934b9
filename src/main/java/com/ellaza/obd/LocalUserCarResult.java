package com.ellaza.obd;

/**
 * 本地用户车辆查询结果. Only the type of a Firmware field; the build reads nothing of it.
 */
final class LocalUserCarResult {
}
