package com.ellaza.obd;

/**
 * 当前会话: the box in use and the signed-in user.
 */
public final class SessionInfo {

	private static final SessionInfo sCurrent = new SessionInfo();

	/** Bluetooth or serial address of the box, set when Manager.openDevice connects it. */
	public String obdMac;
	public String token;
	public String userId;
	public String sn;

	private SessionInfo() {
	}

	public static SessionInfo getCurrent() {
		return sCurrent;
	}
}
