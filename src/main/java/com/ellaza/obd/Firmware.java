/*
 * Checks, downloads and unpacks firmware updates for the connected OBD box, and exposes flashing
 * through one shared instance. A check reads the box version, either over Bluetooth with a
 * 3-second timeout or from the local database when offline. Depending on that string, it loads
 * cached update info from the database or posts version, VIN and car brand data to the server.
 * Every outcome reaches Manager listeners as event 86 with an EventData code. down fetches the zip
 * into the files directory and unpacks it into the OTA folder. The instance also listens for
 * Manager event 2 and stores the newly connected box's version and VIN in the database.
 */
package com.ellaza.obd;

import static android.util.Log.VERBOSE;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ellaza.android.log.Log;
import com.ellaza.android.log.LogTag;
import com.ellaza.android.net.HttpHandler;
import com.ellaza.mapdal.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级固件。
 * 
 */
public final class Firmware implements Manager.Listener {

	/**
	 * Tag used only for Logger calls; other logging goes through LogTag.OTA.
	 */
	private static final String TAG = "Firmware";

	/**
	 * Handler message code for the timeout posted in readVersionAT. It must differ from VERSION so
	 * handleMessage can tell the two apart.
	 */
	private static final int ATI_TIMEOUT = 1111;
	
	/**
	 * Version string forced in when the AT read times out; checkNewVersion then tries the database
	 * cache before the server for it.
	 */
	protected static final String MAPBAR4 = "MAPBAR4";
	
	/**
	 * Handler message code the reader thread posts once getOBDVersion returns.
	 */
	protected static final int VERSION  = 321;
	UserCar uCar;
	LocalUserCarResult userCars;
	/**
	 * Values sent as select_tag: VIN_CAR when thirdCar is empty, USER_CAR when a model is given;
	 * SELECT_TAG is both a marker value of thirdCar and the tag sent for it.
	 */
	private final String VIN_CAR = "1";
	private final String USER_CAR = "2";
	private final String SELECT_TAG = "9";

	/**
	 * 固件升级时的回调。
	 */
	public interface UpgradeCallback {

		/** 固件下载串口：下载成功。 */
		public static final int STATUSCODE_DOWN_OK = 20;
		/** 固件下载串口：下载失败。 */
		public static final int STATUSCODE_DOWN_FAILED = 42;
		/** 固件下载串口：网络不畅。 */
		public static final int STATUSCODE_DOWN_NOCONNECTIVITY = 43;

		/** 固件刷新串口：刷新成功。 */
		public static final int STATUSCODE_FLASH_OK = 21;
		/** 固件刷新串口：刷新失败。 */
		public static final int STATUSCODE_FLASH_FAILED = 44;

		/**
		 * 下载完成。
		 * 
		 * @param statusCode
		 *            状态码。
		 */
		public void onDownResult(int statusCode, File file);

		/**
		 * 下载进度。
		 * 
		 * @param downloaded
		 *            已下载字节数。
		 * @param total
		 *            总字节数。
		 */
		public void onDownProgress(int downloaded, int total);

		/**
		 * 刷新完成。
		 * 
		 * @param statusCode
		 *            状态码。
		 */
		public void onFlashResult(int statusCode, File file);

		/**
		 * 刷新进度
		 * 
		 * @param flashed
		 *            已刷新字节数。
		 * @param total
		 *            总字节数。
		 */
		public void onFlashProgress(int flashed, int total);

	}
	
	/**
	 * Payload of event 86. rspCode holds one of the RSPCODE constants, and rspObj carries a
	 * VersionInfo only with RSPCODE_RESULT_OK. The numbers overlap with UpgradeCallback codes, so
	 * they must be read by event type.
	 */
	public class EventData {
		/** 获取到版本信息。 */
		public static final int RSPCODE_RESULT_OK = 20;
		/** AT指令发送失败。 */
		public static final int RSPCODE_READVERSIONAT_FAILED = 41;
		/** 数据库中读取版本信息失败。 */
		public static final int RSPCODE_READVERSIONDB_FAILED = 42;

		/** HTTP请求成功，但是没有返回数据。 */
		public static final int RSPCODE_RESULT_FAILED_NORESULT = 43;
		public static final int RSPCODE_RESULT_FAILED_NONEWVERSION = 44;
		public static final int RSPCODE_HTTP_FAILED = 45;
		public static final int RSPCODE_RESULT_JSONEXCEPTION = 46;
		public static final int RSPCODE_READVERSIONDB_NOTV3 = 47;
		public static final int RSPCODE_READVERSIONDB_NOCONNECTIVITY = 48;
		public static final int RSPCODE_RESULT_TOKEN_INVALID = 49;
		
		private int rspCode;
		private Object rspObj;
		
		public int getRspCode() {
			return rspCode;
		}
		
		public Object getRspObj() {
			return rspObj;
		}
		
		public void setRspCode(int rspCode) {
			this.rspCode = rspCode;
		}
		
		public void setRspObj(Object rspObj) {
			this.rspObj = rspObj;
		} 
		
	}

	/**
	 * Latest update info, replaced by cache reads, server replies and existsNewBinFile;
	 * isForceUpdate and delBin read it.
	 */
	private VersionInfo versionInfo;

	private Context mContext;
	/**
	 * Created anew by each readVersionAT and set to null after a timeout, which tells the reader
	 * thread not to post VERSION.
	 */
	private Handler mHandler;
	private Thread ATCmdThread;
	
	/**
	 * Private so getInstance is the only way in; init registers the instance with Manager to
	 * receive onEvent.
	 */
	private Firmware(Context context) {
		mContext = context;
		init();
	}

	private String firstCar,secondCar,thirdCar;
	/**
	 * These brand and model values become f_brand, t_brand and m_model. requestVersionInfo sends
	 * nothing to the server until the first two are non-empty, so this must be called before a
	 * check.
	 */
	public void initParma(String firstCar,String secondCar,String thirdCar){
		this.firstCar = firstCar;
		this.secondCar = secondCar;
		this.thirdCar = thirdCar;
		if(Log.isLoggable(LogTag.OTA, VERBOSE)){
			Log.d(LogTag.OTA, " firstCar-->> "+firstCar+"--secondCar--->"+secondCar+"--thirdCar-->"+thirdCar);
		}
	}

	private void init() {
		Manager.getInstance().addListener(this);
	}

	private static Firmware sInstance = null;

	/**
	 * Keeps the application context so the shared instance does not hold the caller's activity.
	 */
	public static Firmware getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new Firmware(context.getApplicationContext());
		}
		return sInstance;
	}
	
	/**
	 * When connected, the answer arrives later through the handler. When offline, the database
	 * value is passed to the callback at once, even if empty, and an empty value also sends
	 * RSPCODE_READVERSIONDB_FAILED.
	 */
	private void readVersion(final ATCmdCallback callback) {
		if(Manager.getInstance().isBluetoothConnected()) {
			if(Log.isLoggable(LogTag.OTA, VERBOSE)) {
				Log.ds(LogTag.OTA, "fwu -->> -->> "+"readVersionAT");
			}
			readVersionAT(callback);
		} else {
			String version = readVersionDB(SessionInfo.getCurrent().obdMac);
			callback.onRsp(version);
			if(TextUtils.isEmpty(version)) {
				EventData eventData = new EventData();
				eventData.setRspCode(EventData.RSPCODE_READVERSIONDB_FAILED);
				notifyObdListeners(eventData);
			}
		}
	}
	
	private void readVersionAT(final ATCmdCallback callback) {
		if(Manager.getInstance().isBluetoothConnected()) {
			// A no-argument Handler binds to the calling thread's Looper, so this must run on a
			// thread that has one, such as the main thread.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Delivers mVersion, which keeps its earlier value if the thread got an empty
					// version.
					case VERSION:
						callback.onRsp(mVersion);
						break;
					case ATI_TIMEOUT:
						// After a timeout both onRsp and onTimeout receive MAPBAR4, listeners get
						// event 89, and the fields are cleared so a late thread result is dropped.
						mVersion = MAPBAR4;
						callback.onRsp(mVersion);
						callback.onTimeout(mVersion);
						onATITimeout();
						try {
							ATCmdThread.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						ATCmdThread = null;
						mHandler = null;
						break;
					default:
						super.handleMessage(msg);
					}
				}
				
			};
			ATCmdThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Blocks this worker thread until the box answers, which is why the timeout
					// runs on the handler.
					String version = Manager.getInstance().getOBDVersion();
					// Copies the field first because the timeout branch may set mHandler to null
					// at any moment. Removing ATI_TIMEOUT stops the fallback once a reply has
					// come.
					Handler handler = mHandler;
					if(null!=handler)handler.removeMessages(ATI_TIMEOUT);
					if(!TextUtils.isEmpty(version)) {
				         Log.d(LogTag.OTA, "fwu -->> -->> "+"底层version获取到的版本号不为空替换换行符:"+version.replace("\r", "")+"==end");
				         Log.d(LogTag.OTA, "fwu -->> -->> "+"底层version获取到的版本号不为空不替换换行符:"+version+"==end");
						mVersion = trimVersion(version);
					} else {
						Log.d(LogTag.OTA, "fwu -->> -->> "+"底层version获取到的版本号为空");
					}
					// 超时后mHandler已被置空
					handler = mHandler;
					if(null!=handler) handler.sendEmptyMessage(VERSION);
				}
			});
			// The timeout is queued before the thread starts, so a fast reply can still remove it.
			mHandler.sendEmptyMessageDelayed(ATI_TIMEOUT, 3000);
			ATCmdThread.start();
		} else {
			// Bluetooth dropped between the caller's check and here; the callback gets null.
			mVersion = null;
			callback.onRsp(mVersion);
		}
	}
	
	protected void onATITimeout() {
		Manager.getInstance().notifyObdListeners(89, null);
	}

	private String mVersion;
	
	/**
	 * Example: "ATI\r\nMAPBAR627 v1.6\r\n" loses "ATI" (every occurrence is replaced), then trim
	 * gives "MAPBAR627 v1.6". The loops drop any CR or LF left at either end; the second keeps at
	 * least one character. Null is returned unchanged.
	 */
	private String trimVersion(String version){
		if(null!=version){
			if(version.startsWith("ATI")){
				version = version.replace("ATI", "").trim();
			}
			version= version.trim();
			while(version.length()>0 && version.charAt(0)>0 && ('\r'==version.charAt(0)||'\n'==version.charAt(0)))version = version.substring(1);
			while(version.length()>1 && version.charAt(version.length()-1)>0 && ('\r'==version.charAt(version.length()-1)||'\n'==version.charAt(version.length()-1)))version = version.substring(0, version.length()-1);
		}
		return version;
	}
	
	private String mVin;

	/**
	 * Reads the VIN from the box when connected, otherwise from the database by the session's MAC,
	 * and caches it in mVin.
	 */
	private String readVin() {
		String vin;
		if(Manager.getInstance().isBluetoothConnected()) {
			vin = readVinAT();
			if(Log.isLoggable(LogTag.OTA, VERBOSE)) {
				Log.d(LogTag.OTA, "蓝牙已连接:"+"readVersionAT.vin"+vin);
			}
		} else {
			vin = readVinDB(SessionInfo.getCurrent().obdMac);
			if(Log.isLoggable(LogTag.OTA, VERBOSE)) {
				Log.d(LogTag.OTA, "蓝牙未连接:"+"readVersionAT.vin"+vin);
			}
		}
		this.mVin = vin;
		return vin;
		
	}

	/**
	 * 读取Vin。
	 */
	private String readVinAT() {
		// Takes the VIN from Manager's OTA data and does not send an AT command here.
		return Manager.getInstance().getOtaSpecial().vin;
	}

	/**
	 * 检查新版本。
	 */
	public void checkNewVersion(String btType) {
		// Non-silent check: results are only reported and nothing is downloaded automatically.
		checkNewVersion(false,btType);
	}

	/**
	 * 检查新版本。
	 * 
	 * @param silent
	 *            静默检查，有新版本且未下载时自动下载。
	 */
	private void checkNewVersion(final boolean silent, final String btType) {
		readVersion(new ATCmdCallback() {

			@Override
			public void onTimeout(String version) {

			}

			private  EventData eventData;
			@Override
			public void onRsp(String version) {
				// An empty version ends the check with no event from here; the offline path in
				// readVersion has already reported the failure.
				if (TextUtils.isEmpty(version)) {
					Log.e("fwu", "fwu -->> -->>"+"Firmware checkNewVersion TextUtils.isEmpty(version) return");
					return;
				}
				mVersion = version;
				if(Log.isLoggable(LogTag.OTA, VERBOSE)) {
					Log.ds(LogTag.OTA, "fwu -->> -->> "+"version:"+version+"   silent:"+silent);
				}
				if (!silent && TextUtils.isEmpty(version)) {
					eventData = new EventData();
					eventData.setRspCode(EventData.RSPCODE_READVERSIONAT_FAILED);
					notifyObdListeners(eventData);
				} else  if ( version.contains(MAPBAR4)) {
					checkNewVersion(version, silent,btType);
				}else if(silent || TextUtils.isEmpty(version) ||  version.contains("BLV") || version.contains("MAPBAR627")){
					checkNewVersion(version, silent,btType);
				} else {
					eventData = new EventData();
					eventData.setRspCode(EventData.RSPCODE_READVERSIONDB_NOTV3);
					notifyObdListeners(eventData);
				}
			}

		});
	}

	/**
	 * A non-silent MAPBAR4 (ignoring case) is served from the database cache and hits the server
	 * only when nothing is cached. Other versions containing MAPBAR or BLV go to the server unless
	 * they are exactly "ELM327 v1.5"; any other version ends quietly. Returns mVersion.
	 */
	private String checkNewVersion(String version, boolean silent, String btType) {
		if (!silent && MAPBAR4.equalsIgnoreCase(version)) {
			VersionInfo versionInfo = readVersionInfoDB(SessionInfo
					.getCurrent().obdMac);
			setVersionInfo(versionInfo);
			if (null != versionInfo ) {
				EventData eventData = new EventData();
				eventData.setRspCode(EventData.RSPCODE_RESULT_OK);
				eventData.setRspObj(versionInfo);
				notifyObdListeners(eventData);
			} else {
				requestVersionInfo(version, silent, btType);
			}
		} else if (!"ELM327 v1.5".equalsIgnoreCase(version)&&!TextUtils.isEmpty(version)&&(version.contains("MAPBAR") || version.contains("BLV"))) {
			requestVersionInfo(version, silent, btType);
		}
		return mVersion;
	}
	
	/**
	 * Online, the server is asked only when firstCar and secondCar are set, and otherwise no event
	 * is sent. Offline, the cached info is reported and, when silent, downloaded if its bin is
	 * absent. With no cache the result is RSPCODE_READVERSIONDB_NOCONNECTIVITY.
	 */
	private void requestVersionInfo(String version, boolean silent,String btType) {
		String vin = readVin();
		if(Log.isLoggable(LogTag.OTA, VERBOSE)) {
			Log.d(LogTag.OTA, "checkNewVersion.version= "+version+" vin = "+vin);
		}
		if(NetChangeReceiver.isConnected(mContext)) {
			if (!TextUtils.isEmpty(firstCar)
					&& !TextUtils.isEmpty(secondCar)) {
				// Passed as 0; newVersionApi works out select_tag from thirdCar instead of using
				// this argument.
				int selectTag = 0;
				newVersionApi(version, vin, selectTag, silent,btType);
			}
		} else {
			VersionInfo versionInfo = readVersionInfoDB(SessionInfo.getCurrent().obdMac); 
			setVersionInfo(versionInfo);
			if(null != versionInfo) {
				EventData eventData = new EventData();
				eventData.setRspCode(EventData.RSPCODE_RESULT_OK);
				eventData.setRspObj(versionInfo);
				notifyObdListeners(eventData);
				if (silent && !versionInfo.existsBinFile()) {
					Log.d(LogTag.OTA, "fwu -->> down(versionInfo, null);-->> ");
				 down(versionInfo, null);
				}
			} else {
				EventData eventData = new EventData();
				eventData.setRspCode(EventData.RSPCODE_READVERSIONDB_NOCONNECTIVITY);
				notifyObdListeners(eventData);
			}
		}

	}
	/**
	 * When true, the request carries a fixed version and VIN in place of the box's values.
	 */
	private boolean test_firmware_update = false;
	private void newVersionApi(String version, String vin, int selectTag,boolean silent,
			String btType) {
		SdkHttpHandler handler = Manager.getInstance().createHttpHandler();
		final SessionInfo sessionInfo = SessionInfo.getCurrent();
		String obdVinManual = Manager.getInstance().getGetObdVinManual();
		handler.addParamete("btType", btType);
		String newVersion  = version;
		// Exactly "MAPBAR4" is sent as "MAPBAR4 " with a trailing space.
		if(version.equals(MAPBAR4)){
			newVersion += " ";
		}
		// This one build is reported with the H model suffix, e.g. "... MAPBAR627 v1.6.1036"
		// becomes "... MAPBAR627H v1.6.1036".
		if(newVersion.contains("MAPBAR627 v1.6.1036")){
			newVersion = newVersion.replace("MAPBAR627 v1.6.1036", "MAPBAR627H v1.6.1036");
		}
		
		if(test_firmware_update){
			handler.addParamete("version", "ELM327 v1.5 MAPBAR627H v1.6.1020");
			handler.addParamete("vin", "11111111111111111");
		}else {
			handler.addParamete("version", newVersion);
			// Falls back to the manually entered VIN when the box gave none.
			handler.addParamete("vin", TextUtils.isEmpty(vin) ? obdVinManual: vin);
		}
		if(Log.isLoggable(LogTag.OTA, VERBOSE)){
			Log.d(LogTag.OTA, " 检查版本信息时传递的版本-->> "+version);
		}
		
		handler.addParamete("f_brand", firstCar);
		handler.addParamete("t_brand", secondCar);
		Log.e(LogTag.OTA, "fwu -->> m_model-->> " + thirdCar);
		// Example: thirdCar "9" sends m_model "" and select_tag "9". Empty thirdCar sends it
		// unchanged as m_model with select_tag "1". A model such as "A4" sends "A4" with "2".
		if(SELECT_TAG.equals(thirdCar)){
			handler.addParamete("m_model", "");
		} else {
			handler.addParamete("m_model", thirdCar);
		}
		if(SELECT_TAG.equals(thirdCar)){
			Log.e(LogTag.OTA, "fwu -->> select_tag-->> " + SELECT_TAG);
			handler.addParamete("select_tag", SELECT_TAG);
		}else{
			Log.e(LogTag.OTA, "fwu -->> select_tag-->> " + (TextUtils.isEmpty(thirdCar) ? VIN_CAR : USER_CAR));
			handler.addParamete("select_tag",  TextUtils.isEmpty(thirdCar) ? VIN_CAR : USER_CAR);
		}
		if(Log.isLoggable(LogTag.OTA, VERBOSE)){
			Log.d(LogTag.OTA, "fwu -->> btType-->> "+btType);
			Log.d(LogTag.OTA, "fwu -->> 处理后的newVersion-->> "+newVersion.replace("\r", ""));
			Log.e(LogTag.OTA, "fwu -->> version-->> "+newVersion);
			Log.e(LogTag.OTA, "fwu -->> obdVinManual-->> " +obdVinManual);
			Log.e(LogTag.OTA, "fwu -->> vin-->> " + vin);
			Log.e(LogTag.OTA, "fwu -->> f_brand-->> " + firstCar);
			Log.e(LogTag.OTA, "fwu -->> t_brand-->> " + secondCar);
			String urlString = Manager.getObdSDKTripServerHost()
					+ "/newVersion/queryUpgradeFile";
			Log.e(LogTag.OTA, "fwu -->> url-->> " + urlString);
			Log.e(LogTag.OTA, "fwu -->> token-->> " + (TextUtils.isEmpty(sessionInfo.token) ? "empty" : "***"));
		}
		
		// POST to the trip server with caching off and the session token in a header.
		handler.setRequest(Manager.getObdSDKTripServerHost()
				+ "/newVersion/queryUpgradeFile",
				HttpHandler.HttpRequestType.POST);
		
		
		handler.setCache(HttpHandler.CacheType.NOCACHE);
		handler.setHeader("token", sessionInfo.token);
		handler.setListener(new SdkHttpHandler.SdkHttpListener() {

			@Override
			public void onResponse(int httpCode, JSONObject jsonObj,
					int jsonCode) {

				if(Log.isLoggable(LogTag.OTA, VERBOSE)){
					Log.e(LogTag.OTA, "fwu -->>  检查版本httpCode-->> " + httpCode);
				}
				// A non-200 HTTP status is reported as RSPCODE_HTTP_FAILED. Inside a 200 reply,
				// jsonCode 200 means update data, 206 no newer version, 1204 no result, and 1401
				// an expired token; any other code is treated as an HTTP failure.
				if (200 == httpCode) {
					if(Log.isLoggable(LogTag.OTA, VERBOSE)){
						Log.d(LogTag.OTA, "fwu -->> " + "jsonObj-->> " + jsonObj);
						Log.d(LogTag.OTA, "fwu -->> jsonCode-->> " + jsonCode);
						Log.d(LogTag.OTA, "fwu -->> jsonObj.toString-->> " + jsonObj.toString());
					}
					EventData eventData;
					Log.d(LogTag.OTA, "fwu -->> switch (jsonCode)-->> " + jsonCode);
					switch (jsonCode) {
					case 200:
						String reason = "newVersionApi responseCode = "
								+ httpCode;
						if (null != jsonObj) {
							reason += jsonObj.toString();
						}
						Logger.i(TAG, reason);
						VersionInfo newVersionInfo;
						try {
							newVersionInfo = jsonParseVersionInfo(jsonObj);
							if(null != newVersionInfo) {
								// Stores the raw reply with MAC, version and VIN so
								// readVersionInfoDB can rebuild this info offline.
								updateVersionInfoDB(sessionInfo.obdMac, version, vin, jsonObj);
								newVersionInfo.setObdMac(sessionInfo.obdMac);
								newVersionInfo.setObdVersion(version);
								newVersionInfo.setObdVin(vin);
								setVersionInfo(newVersionInfo); 
								
								eventData = new EventData();
								eventData.setRspCode(EventData.RSPCODE_RESULT_OK);
								eventData.setRspObj(newVersionInfo);
								notifyObdListeners(eventData); 
								// Silent checks download at once when the bin is not yet unpacked;
								// there is no callback, so only saveLastDown records success.
								if (silent && !newVersionInfo.existsBinFile()) {
									Log.d(LogTag.OTA, "fwu -->> down(versionInfo, null);-->> ");
									down(newVersionInfo, null);
								}
							} else {
								eventData = new EventData();
								eventData.setRspCode(EventData.RSPCODE_RESULT_JSONEXCEPTION);
								notifyObdListeners(eventData);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							eventData = new EventData();
							eventData.setRspCode(EventData.RSPCODE_RESULT_JSONEXCEPTION);
							notifyObdListeners(eventData);
						}
						break;
					case 206:
						eventData = new EventData();
						eventData.setRspCode(EventData.RSPCODE_RESULT_FAILED_NONEWVERSION);
						notifyObdListeners(eventData);
						break;
					case 1204:
						eventData = new EventData();
						eventData.setRspCode(EventData.RSPCODE_RESULT_FAILED_NORESULT);
						notifyObdListeners(eventData);
						break;
					case 1401:
						// Clears the stored token before reporting, so the user must log in again
						// before the next request.
						UserInfo.clearToken(sessionInfo.userId, sessionInfo.token);
						eventData = new EventData();
						eventData.setRspCode(EventData.RSPCODE_RESULT_TOKEN_INVALID);
						notifyObdListeners(eventData);
						break;
					default:
						eventData = new EventData();
						eventData.setRspCode(EventData.RSPCODE_HTTP_FAILED);
						notifyObdListeners(eventData);
						break;
					}
				} else {
					EventData eventData = new EventData();
					eventData.setRspCode(EventData.RSPCODE_HTTP_FAILED);
					notifyObdListeners(eventData);
				}

			}
		});
		handler.execute();
	}

	/**
	 * Uses the last path segment of the URL, URL-encoded, as the file name in the files directory.
	 * For example "a/b/fw 1.zip" gives "fw+1.zip".
	 */
	protected File getZipFile(String binUrl) throws UnsupportedEncodingException {
		File downloadDir = new File(mContext.getFilesDir().getAbsolutePath()
				+ "/");
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}
		String[] split = binUrl.split("/");
		String filename = split[split.length - 1];
		String encode = URLEncoder.encode(filename, "UTF-8");
		File zipFile = new File(downloadDir, encode);
		if (Log.isLoggable(LogTag.OTA, VERBOSE)) {
			Log.d(LogTag.OTA,
					" zipFile-->> " + zipFile.getAbsolutePath() + "   binUrl:"
							+ filename);
		}

		return zipFile;
	}

	/**
	 * Builds OTA/<name without .zip>/<name with .bin>, e.g. "a/fw.zip" gives OTA/fw/fw.bin. It
	 * only creates OTA, not the subfolder; the path must match the zip's layout for existsBinFile
	 * to find it.
	 */
	public File binFile(String binUrl)
			throws UnsupportedEncodingException {
		File downloadDir = new File(mContext.getFilesDir().getAbsolutePath()
				+ "/OTA/");
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}

		String[] split = binUrl.split("/");
		String filename = split[split.length - 1];
		String encode = URLEncoder.encode(filename, "UTF-8");
		File binFilepath = new File(downloadDir + "/" +
				encode.replace(".zip", "") + "/",
				encode.replace(".zip", ".bin"));
		if (Log.isLoggable(LogTag.OTA, VERBOSE)) {
			Log.d(LogTag.OTA,
					"binFilepath -->> " + binFilepath.getAbsolutePath() + "   filename:" + encode);
		}

		return binFilepath;
	}
	/**
	 * Android原生升级中OTA路径
	 * @return
	 */
	protected String getOTAPath() {
		// Same folder binFile builds under, and the one down clears and unzips into.
		return mContext.getFilesDir().getAbsolutePath() + "/OTA";
	}

	/**
	 * 升级固件。
	 * 
	 * @param versionInfo
	 * @param callback
	 */
	public void upgrade(VersionInfo versionInfo, UpgradeCallback callback) {
		// With the bin already unpacked it flashes through FirmwareFlash; otherwise it only
		// downloads, and flashing is not started from here afterwards.
		if (versionInfo.existsBinFile()) {
			new FirmwareFlash(mContext).upgradeBox(versionInfo, callback);
		} else {
			Log.d(LogTag.OTA, "fwu -->> down(versionInfo, null);-->> ");
			 down(versionInfo, callback);
		}
	}

	/**
	 * 下载固件。
	 * 
	 * @param versionInfo
	 * @param callback
	 */
	public void down(final VersionInfo versionInfo,
			final UpgradeCallback callback) {
		try {
		final String binUrl = versionInfo.getBinUrl();
		final File zipFile = getZipFile(binUrl);
		// Offline, the callback gets STATUSCODE_DOWN_NOCONNECTIVITY with the intended zip path,
		// and no request is made.
		if (!NetChangeReceiver.isConnected(mContext)) {
			if (null != callback) {
				callback.onDownResult(
						UpgradeCallback.STATUSCODE_DOWN_NOCONNECTIVITY,
						zipFile);
			}
		} else {
			AsyncHttpClient httpClient = new AsyncHttpClient();
			FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(
					zipFile) {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						File file) {
					Logger.d(TAG, "fwu -->> statusCode = " + statusCode
							+ " file = " + file.toString());
					try {
						if(Log.isLoggable(LogTag.OTA, VERBOSE)){
							Log.d(LogTag.OTA, "string.trim()-->" +getOTAPath() + " fwu -->> "+" file:"+file.getAbsolutePath()+"  fileisExit:"+file.exists());
							}
						
						// Empties the OTA folder first so only the new package's files remain
						// after unzipping.
						FileUtils.deleteGeneralFile(getOTAPath());
						if(Log.isLoggable(LogTag.OTA, VERBOSE)){
							Log.d(LogTag.OTA, " -->> fwu -->> "+ "清除OTA文件夹下的所有文件成功"+"----解压到:-->"+getOTAPath());
							}
						
						FileUtils.upZipFile(file , getOTAPath() , true);
						if (null != callback) {
							callback.onDownResult(
									UpgradeCallback.STATUSCODE_DOWN_OK, file);
						}
						// Resets the clock for chechIfSilentDown's 5-day check; it is written only
						// after a successful unzip.
						saveLastDown(System.currentTimeMillis());
					} catch (IOException e) {
						if(Log.isLoggable(LogTag.OTA, VERBOSE)){
							Log.d(LogTag.OTA, " fwu -->> "+"解压失败-->> "+e.getMessage());
						}
						if (null != callback) {
							callback.onDownResult(
									UpgradeCallback.STATUSCODE_DOWN_FAILED,
									file);
						}
						e.printStackTrace();
					}
					// The zip is removed after both a successful and a failed unzip, so a retry
					// downloads again.
					FileUtils.deleteGeneralFile(file.getAbsolutePath());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, File file) {
					Logger.d(TAG, "statusCode = " + statusCode + " file = "
							+ file.toString());
					if (null != callback) {
						callback.onDownResult(
								UpgradeCallback.STATUSCODE_DOWN_FAILED, file);
					}
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
					if (null != callback) {
						callback.onDownProgress(bytesWritten, totalSize);
					}
				}
			};
			// Turns off the client's own URL encoding so binUrl is requested exactly as the server
			// gave it.
			httpClient.setURLEncodingEnabled(false);
			
			httpClient.get(binUrl, handler);
		}} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			callback.onDownResult(
					UpgradeCallback.STATUSCODE_DOWN_FAILED, null);
		}
	}
	
	/**
	 * 解析版本信息。
	 * 
	 * @param newVersion
	 * @return
	 * @throws JSONException
	 */
	private VersionInfo jsonParseVersionInfo(JSONObject newVersion)
			throws JSONException {
		
		// getJSONArray throws when "data" is missing. An empty array gives null, and only the
		// first element is read. version_type 1 sets spec false, 2 sets it true, and other values
		// leave the default false. bin_must_update is true only for 1.
		JSONArray datas = newVersion.getJSONArray("data");
		VersionInfo versionInfo = null;
		if (null != datas && datas.length() > 0) {
			JSONObject jsonObject = datas.getJSONObject(0);
			versionInfo = new VersionInfo();
			versionInfo.setVersion(jsonObject.getString("version"));
			versionInfo.setVersionInfo(jsonObject.getString("version_info"));
			versionInfo.setBinUrl(jsonObject.getString("down_url"));
			if (Log.isLoggable(LogTag.HTTP_NET, VERBOSE)) {
				Log.d(LogTag.HTTP_NET, " arrays-->> " + datas.toString());
			}
			if (1 == jsonObject.optInt("version_type")) {
				versionInfo.setSpec(false);
			} else if (2 == jsonObject.optInt("version_type")) {
				versionInfo.setSpec(true);
			}
			if (1 == jsonObject.optInt("bin_must_update")) {
				versionInfo.setBin_must_update(true);
			}else{
				versionInfo.setBin_must_update(false);
			}
		}
		return versionInfo;
	}

	public String getVersion() {
		return mVersion;
	}

	private void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	/**
	 * False until some update info has been loaded.
	 */
	public boolean isForceUpdate(){
		if(versionInfo == null){
			return false;
		}
		return versionInfo.bin_must_update;
		
	}
	
	private void setVersionInfo(VersionInfo versionInfo) {
		this.versionInfo = versionInfo;
	}

	/**
	 * 版本信息。
	 */
	public class VersionInfo implements Serializable {

		private static final long serialVersionUID = -4706695234511810617L;

		/** 无需更新。 */
		public static final int UPDATE_PRIORITY_NONEED = 0;
		/** 非紧急的普通级别更新。 */
		public static final int UPDATE_PRIORITY_new_GENERAL = 1;
		/** 非紧急的专用级别更新。 */
		public static final int UPDATE_PRIORITY_new_PROFESSIONAL = 2;
		/** 紧急的普通级别更新。 */
		public static final int UPDATE_PRIORITY_MUST_GENERAL = 3;
		public static final int UPDATE_PRIORITY__MUSTPROFESSIONAL = 4;
		
		/**
		 * MAC, box version and VIN the info was fetched for, filled from the reply or the stored
		 * record.
		 */
		private String obdMac;
		private String obdVersion;
		private String obdVin;

		/** 版本信息。 */
		private String versionInfo;
		/** 版本编号。 */
		private String version;
		private String versionTime;
		private int version_type;
		public int getVersion_type() {
			return version_type;
		}

		public void setVersion_type(int version_type) {
			this.version_type = version_type;
		}

		/** 是否紧急更新。 */
		private int isMustUpdate;
		/**
		 * Set by jsonParseVersionInfo and read by isForceUpdate; isMustUpdate is separate and not
		 * set here.
		 */
		private boolean bin_must_update;
		/** 专用车型版本信息。 */
		private VersionInfo specificCar;
		/** 下载地址。 */
		private String binUrl;

		public void setBin_must_update(boolean bin_must_update) {
			this.bin_must_update = bin_must_update;
		}

		public String getVersionTime() {
			return versionTime;
		}

		public int getIsMustUpdate() {
			return isMustUpdate;
		}

		public String getVersionInfo() {
			return versionInfo;
		}

		public String getBinUrl() {
			return binUrl;
		}

		public String getVersion() {
			return version;
		}

		public VersionInfo getSpecificCar() {
			return specificCar;
		}

		public void setVersionTime(String versionTime) {
			this.versionTime = versionTime;
		}

		public void setIsMustUpdate(int isMustUpdate) {
			this.isMustUpdate = isMustUpdate;
		}

		public void setVersionInfo(String versionInfo) {
			this.versionInfo = versionInfo;
		}

		public void setBinUrl(String binUrl) {
			this.binUrl = binUrl;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public void setSpecificCar(VersionInfo specificCar) {
			this.specificCar = specificCar;
		}

		/**
		 * Returns null when the file name cannot be encoded.
		 */
		public File getBinFile() {
			File f = null;
			try {
				f = binFile(binUrl);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return f;
		}

		/**
		 * True only when the unpacked bin exists at binFile's path; an encoding failure gives
		 * false.
		 */
		public boolean existsBinFile() {
			boolean re = false;
			Log.d(LogTag.OTA, "fwu -->> binUrl-->>"+binUrl);
			try {
				File binFile = binFile(binUrl);
				Log.d(LogTag.OTA, "fwu -->> 检测固件路径binFile.getAbsolutePath()-->>" + binFile.getAbsolutePath());
				re = binFile.exists();
				Log.d(LogTag.OTA, "fwu -->> exists file?-->>" + re);
			} catch (UnsupportedEncodingException e) {
				Log.d(LogTag.OTA, "fwu -->> exists catch (UnsupportedEncodingException e)-->>");
				e.printStackTrace();
			} 
			return re;
		}

		/**
		 * 固件是否个人化。
		 * 
		 * @return
		 */
		public boolean isSpec() {
			return spec;
		}

		public void setSpec(boolean spec) {
			this.spec = spec;
		}

		private boolean spec;

		public String getObdMac() {
			return obdMac;
		}
		
		public String getObdVersion() {
			return obdVersion;
		}
		
		public String getObdVin(){
			return obdVin;
		}
		
		public void setObdMac(String obdMac) {
			this.obdMac = obdMac;
		}
		
		public void setObdVersion(String obdVersion) {
			this.obdVersion = obdVersion;
		}
		
		public void setObdVin(String obdVin) {
			this.obdVin = obdVin;
		}

	}

	private void onBluetoothConnectSucc(String obdMac) {
		updateObdInfoRun(obdMac);
	}

	/**
	 * Stores the box version, including MAPBAR4 after a timeout, in the database. The VIN is read
	 * and stored only for a real AT answer and only when non-empty.
	 */
	private void updateObdInfoRun(final String obdMac) {
		readVersionAT(new ATCmdCallback() {

			@Override
			public void onTimeout(String version) {

			}

			@Override
			public void onRsp(String version) {
				if (!TextUtils.isEmpty(version)) {
					updateVersion2DB(obdMac, version);
					if (!MAPBAR4.equals(version)) {
						String vin = readVinAT();
						if (!TextUtils.isEmpty(vin)) {
							updateVin2DB(obdMac, vin);
						}
					}
				}
			}

		});
	}

	private void updateVin2DB(String obdMac, String vin) {
		Db.getInstance(mContext).updateObdVin(obdMac, vin);
	}

	private void updateVersion2DB(String obdMac, String version) {
		Db.getInstance(mContext).updateObdVersion(obdMac, version);
	}
	
	private String readVersionDB(String obdMac) {
		return Db.getInstance(mContext).queryObdVersion(obdMac);
	}
	
	private String readVinDB(String obdMac) {
		return Db.getInstance(mContext).queryObdVin(obdMac);
	}
	
	/**
	 * 保存固件版本及版本信息数据
	 * @param obdMac
	 * @param version
	 * @param vin
	 * @param newVersion
	 */
	private void updateVersionInfoDB(String obdMac, String version, String vin, JSONObject newVersion) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("newVersion", newVersion);
			jsonObject.put("obdMac", obdMac);
			jsonObject.put("version", version);
			jsonObject.put("vin", vin);
			String jsonInfo = jsonObject.toString();
			Db.getInstance(mContext).updateObdVersionInfo(obdMac, jsonInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取最新的固件版本信息
	 * @param obdMac
	 * @return
	 */
	private VersionInfo readVersionInfoDB(String obdMac) {
		VersionInfo versionInfo = null;
		try {
			String jsonInfo = Db.getInstance(mContext).queryObdVersionInfo(obdMac);
			if(null != jsonInfo) {
				JSONObject jsonObject = new JSONObject(jsonInfo);
				versionInfo = jsonParseVersionInfo(jsonObject.getJSONObject("newVersion"));
				if(null != versionInfo) {
					String queryObdMac = jsonObject.getString("obdMac");
					String version = jsonObject.getString("version");
					String vin = jsonObject.getString("vin");
					versionInfo.setObdMac(queryObdMac);
					versionInfo.setObdVersion(version);
					versionInfo.setObdVin(vin);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return versionInfo;
	}
	 
	/**
	 * All check results go out as Manager event 86.
	 */
	private void notifyObdListeners(EventData eventData) {
		Manager.getInstance().notifyObdListeners(86, eventData);
	}

	/**
	 * 检查新版本文件是否已下载。
	 * @return
	 */
	public boolean existsNewBinFile() {
		// Side effect: replaces versionInfo with the cached record, or with null when none is
		// stored.
		VersionInfo curVersion = readVersionInfoDB(SessionInfo.getCurrent().obdMac);
	   setVersionInfo(curVersion);
		return null!=curVersion?curVersion.existsBinFile():false;
	}
	
	/**
	 * 底层版本可以判断3.0版本升级
	 * @return
	 */
	public boolean isV3() {
			// Asks the box directly on the calling thread, with no handler timeout; true for
			// MAPBAR or BLV versions.
			String version = Manager.getInstance().getOBDVersion();
			if(!TextUtils.isEmpty(version) ){
				if(Log.isLoggable(LogTag.OTA, VERBOSE)){
					Log.d(LogTag.OTA, " version-->> "+ version);
					}
				if(version.contains("MAPBAR") ||  version.contains("BLV") ){
					return true;
				}
			}
		return false;
	}
	
	public void chechIfSilentDown(String btType){
	      // Runs a silent check only online, with Manager not closed and a known serial number.
	      // The day count uses integer division, so 5.9 days counts as 5 and at least 6 full days
	      // are needed. With no saved time the default 0 makes the gap huge, so the check runs.
	      if(NetChangeReceiver.isConnected() && Manager.STATE_CLOSED != Manager.getInstance().getState()){
	    	  String sn = SessionInfo.getCurrent().sn;
				if(!TextUtils.isEmpty(sn)) {
					long lastDown = readLastDown(sn);
					long day = (System.currentTimeMillis() - lastDown )/1000/60/60/24;
					if(5  < day){
						checkNewVersion(true,btType);
					}
				}
			}
	}

	/**
	 * Keyed by the box serial number in the default SharedPreferences; nothing is saved without
	 * one.
	 */
	private void saveLastDown(long lastDown) {
		String sn = SessionInfo.getCurrent().sn;
		if(!TextUtils.isEmpty(sn)){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext); 
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(sn, lastDown);
			editor.commit();
		}
	}
	
	private long readLastDown(String sn) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext); 
		return sp.getLong(sn, 0);
	}
	
	/**
	 * onRsp gets the result; onTimeout follows it only when the AT read ran out of time.
	 */
	private interface ATCmdCallback {

		public void onTimeout(String version);
		public void onRsp(String version);
	}
	 

	@Override
	public void onEvent(int what, Object param) {
		switch (what) {
		case 2:
			// Event 2 carries the connected box's MAC; its toString is used as the key for the
			// database writes.
			onBluetoothConnectSucc(param.toString());
			break;
		default:
			break;
		}
	}

	/**
	 * 删除固件包
	 * @return
	 */
	public boolean delBin() {
		try {
			if(Log.isLoggable(LogTag.OTA, VERBOSE)){
				Log.d(LogTag.OTA, " -->> "+"删除文件路径binurl:"+versionInfo.getBinUrl());
			}
			// Expects versionInfo to be set and deletes its unpacked bin file; an encoding failure
			// returns false.
			return FileUtils.deleteFile(binFile(versionInfo.getBinUrl()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
}
