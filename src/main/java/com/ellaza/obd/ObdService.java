/*
 * Gives ConnectManager's connection state values public names; the private constructor keeps the
 * class a holder of constants only.
 */
package com.ellaza.obd;

/**
 * 连接状态, with the values of ConnectManager's connection states.
 */
public final class ObdService {
	public static final int STATE_NONE = ConnectManager.CONNECTION_STATE_DISCONNECTED;
	public static final int STATE_LISTEN = ConnectManager.CONNECTION_STATE_WAIT_START;
	public static final int STATE_CONNECTING = ConnectManager.CONNECTION_STATE_CONNECTING;
	public static final int STATE_CONNECTED = ConnectManager.CONNECTION_STATE_CONNECTED;

	private ObdService() {
	}
}
