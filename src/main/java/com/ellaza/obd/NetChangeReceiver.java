package com.ellaza.obd;

import android.content.Context;

import com.ellaza.mapdal.NativeEnv;

/**
 * 网络状态.
 */
public final class NetChangeReceiver {

	private NetChangeReceiver() {
	}

	/** Whether the active network is connected. */
	public static boolean isConnected(Context context) {
		return NativeEnv.getNetworkStatus(context) != 0;
	}

	/** The same with the SDK's context (Manager.init). */
	public static boolean isConnected() {
		return isConnected(Manager.getInstance().getContext());
	}
}
