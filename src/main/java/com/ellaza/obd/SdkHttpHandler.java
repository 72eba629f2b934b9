package com.ellaza.obd;

import com.ellaza.android.net.HttpHandler;
import com.ellaza.mapdal.Logger;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK的HTTP请求: sends its parameters as form fields and hands the JSON reply and its code field
 * to the listener, on the main thread.
 */
public class SdkHttpHandler extends HttpHandler {

	private static final String TAG = "SdkHttpHandler";

	public interface SdkHttpListener {
		/**
		 * @param json the reply, null when it is no JSON object.
		 * @param jsonCode the reply's code field, 0 when it has none.
		 */
		void onResponse(int httpCode, JSONObject json, int jsonCode);
	}

	private final StringBuilder mForm = new StringBuilder();
	private SdkHttpListener mListener;

	SdkHttpHandler() {
		setHeader("Content-Type", "application/x-www-form-urlencoded");
	}

	/** Adds a form field; null is sent as an empty value. */
	public void addParamete(String name, String value) {
		if (mForm.length() > 0) {
			mForm.append('&');
		}
		mForm.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
	}

	public void setListener(SdkHttpListener listener) {
		mListener = listener;
	}

	@Override
	protected byte[] getPostData() {
		return mForm.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected void onResponse(int httpCode, byte[] body) {
		JSONObject json = null;
		if (body != null) {
			try {
				json = new JSONObject(new String(body, StandardCharsets.UTF_8));
			} catch (JSONException e) {
				Logger.w(TAG, "reply is no JSON object: " + e.getMessage());
			}
		}
		if (mListener != null) {
			mListener.onResponse(httpCode, json, json == null ? 0 : json.optInt("code"));
		}
	}
}
