/*
 * Exposes one shared OilCheck object whose methods forward straight to static native functions in
 * the library named by Config.LIBRARY. The init and cleanup calls run NativeEnv.enforceMainThread
 * first, then toggle a static flag so nativeInit and nativeCleanup each run once per pairing. The
 * check, report, condition and sync calls return nothing and check neither the flag nor the
 * thread, so nothing here stops them from being called before init.
 */
package com.ellaza.obd;

import com.ellaza.mapdal.Logger;
import com.ellaza.mapdal.NativeEnv;

/**
 * 机油检测接口，调用均转发至本地库。
 */
public final class OilCheck {

	private static final String TAG = "[OilCheck]";
	private static OilCheck mInstance = null;
	/**
	 * Static, so the initialized state is shared by every OilCheck object rather than tied to
	 * mInstance.
	 */
	private static boolean mInited = false;

	static {
		// Runs when the class is first initialized, so the native functions below are bound before
		// any method can call them.
		System.loadLibrary(Config.LIBRARY);
	}

	/**
	 * Native Methods
	 */
	// Lifecycle
	private static native void nativeInit();

	private static native void nativeCleanup();

	// Functionality
	private static native void nativeOilCheckStart();

	private static native void nativeOilCheckStop();

	private static native void nativeOilCheckGetProgressList();

	private static native void nativeOilCheckGetReportList(int type, int count);

	private static native void nativeOilCheckGetReport(long id);

	private static native void nativeOilCheckGetConditionList();

	private static native void nativeOilCheckDeleteReport(long id);

	private static native void nativeOilCheckSynReportCount();

	private static native void nativeOilCheckSynReportStart();

	private static native void nativeOilCheckSynReportStop();

	/**
	 * Lifecycle Public Methods 
	 */
	public static OilCheck getInstance() {
		// Creates the instance lazily on the first call, without locking; later calls return the
		// same object.
		if (mInstance == null)
			mInstance = new OilCheck();
		return mInstance;
	}

	public void init() {
		NativeEnv.enforceMainThread();
		if (!mInited) {
			nativeInit();
			mInited = true;
		} else {
			Logger.w(TAG, "Has been initialized somewhere!");
		}
	}

	public void cleanup() {
		NativeEnv.enforceMainThread();
		if (mInited) {
			// The flag is cleared before nativeCleanup runs, so if that call throws, a later init
			// still runs nativeInit again.
			mInited = false;
			nativeCleanup();
		} else {
			Logger.w(TAG, "[cleanup] -> Uninitialized!");
		}
	}

	public boolean isInited() {
		NativeEnv.enforceMainThread();
		return mInited;
	}

	/**
	 * Functionality Public Methods (actual functionality).
	 */

	/**
	 * 开始检测
	 */
	public void oilCheckStart() {
		nativeOilCheckStart();
	}

	/**
	 * Stop check, 不需要响应返回。 
	 */
	public void oilCheckStop() {
		nativeOilCheckStop();
	}
	
	/**
	 * 获取OBD所有检测功能模块的进度状态 
	 */
	public void oilCheckGetProgressList() {
		nativeOilCheckGetProgressList();
	}

	/**
	 * 获取本地报告列表,需要分页下载
	 * @param reportType :请求报告的类型 0: 获取所有报告的概要 1:获取更新报告的概要 2: 获取最近一份报告的概要
	 * @param reportCount :请求报告的个数
	 */
	public void oilCheckGetReportList(int reportType, int reportCount) {
		// Both values pass through unchanged; nothing here rejects a type other than 0, 1 or 2 or
		// a zero or negative count.
		nativeOilCheckGetReportList(reportType, reportCount);
	}

	/**
	 * 获取本地报告详细信息
	 * @param ReportId ：请求获取详细内容报告的ID
	 */
	public void oilCheckGetReport(long ReportId) {
		nativeOilCheckGetReport(ReportId);
	}

	/**
	 * 获取上次检查异常条件
	 */
	public void oilCheckGetConditionList() {
		nativeOilCheckGetConditionList();
	}

	/**
	 * 根据指定报告ID删除报告
	 * @param ReportId ：删除报告的ID
	 */
	public void oilCheckDeleteReport(long ReportId) {
		nativeOilCheckDeleteReport(ReportId);
	}

	/**
	 * 获取后台同步报告数量信息，返回数量为0时，代表没有新的信息
	 */
	public void oilCheckSynReportCount() {
		nativeOilCheckSynReportCount();
	}

	/**
	 * 启动后台同步。启动后，手机与服务器开始同步比对报告数据。
	 */
	public void oilCheckSynReportStart() {
		nativeOilCheckSynReportStart();
	}

	/**
	 * 停止后台同步。
	 */
	public void oilCheckSynReportStop() {
		nativeOilCheckSynReportStop();
	}

}
