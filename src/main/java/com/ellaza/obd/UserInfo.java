package com.ellaza.obd;

import android.text.TextUtils;

/**
 * 用户信息.
 */
public final class UserInfo {

	private UserInfo() {
	}

	/**
	 * Clears the token of the current session when the user and the token are the session's.
	 *
	 * @return whether it was cleared.
	 */
	public static boolean clearToken(String userId, String token) {
		SessionInfo session = SessionInfo.getCurrent();
		if (TextUtils.equals(userId, session.userId) && TextUtils.equals(token, session.token)) {
			session.token = null;
			return true;
		}
		return false;
	}
}
