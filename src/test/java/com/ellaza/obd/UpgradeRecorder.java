/*
 * Keeps the last status and byte count that each callback reports, in volatile fields and a
 * copy-on-write list, so a test thread can read them while the callbacks may arrive from another
 * thread.
 */
package com.ellaza.obd;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what a firmware download or flash reports. */
final class UpgradeRecorder implements Firmware.UpgradeCallback {
	/**
	 * Stays -1 until onDownResult reports a status; flashResult works the same way with
	 * onFlashResult.
	 */
	volatile int downResult = -1;
	volatile int downloaded;
	volatile int flashResult = -1;
	final List<Integer> flashProgress = new CopyOnWriteArrayList<Integer>();

	@Override
	public void onDownResult(int statusCode, File file) {
		downResult = statusCode;
	}

	@Override
	public void onDownProgress(int downloaded, int total) {
		this.downloaded = downloaded;
	}

	@Override
	public void onFlashResult(int statusCode, File file) {
		flashResult = statusCode;
	}

	@Override
	public void onFlashProgress(int flashed, int total) {
		flashProgress.add(flashed);
	}
}
