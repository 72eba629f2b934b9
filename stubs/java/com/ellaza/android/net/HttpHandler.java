package com.ellaza.android.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the HTTP request of the maker's android net library. execute() sends the request
 * off the main thread and hands the HTTP status and the body to onResponse on the main thread; a
 * request that gets no answer is handed on with status 0 and no body.
 */
public abstract class HttpHandler {

	public enum HttpRequestType {
		POST
	}

	public enum CacheType {
		NOCACHE
	}

	private String mUrl;
	private HttpRequestType mRequestType;
	private CacheType mCacheType;
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

	public void setRequest(String url, HttpRequestType requestType) {
		mUrl = url;
		mRequestType = requestType;
	}

	public void setCache(CacheType cacheType) {
		mCacheType = cacheType;
	}

	public void setHeader(String name, String value) {
		mHeaders.put(name, value == null ? "" : value);
	}

	/** The body that the request sends, or null. */
	protected abstract byte[] getPostData();

	/** Called on the main thread with the HTTP status (0 when none came) and the body. */
	protected abstract void onResponse(int httpCode, byte[] body);

	public void execute() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				byte[] body = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
					conn.setRequestMethod(mRequestType.name());
					conn.setUseCaches(mCacheType != CacheType.NOCACHE);
					for (Map.Entry<String, String> header : mHeaders.entrySet()) {
						conn.setRequestProperty(header.getKey(), header.getValue());
					}
					byte[] postData = getPostData();
					if (postData != null) {
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						out.write(postData);
						out.close();
					}
					code = conn.getResponseCode();
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					body = in == null ? null : readAll(in);
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				final int httpCode = code;
				final byte[] response = body;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onResponse(httpCode, response);
					}
				});
			}
		}).start();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}
}
