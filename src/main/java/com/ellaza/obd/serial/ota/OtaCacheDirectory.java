/*
 * Keeps one cache folder per app for firmware bin files on external storage.
 * ensureExistOTAFilesDir builds the folder and creates it if needed. clearCache deletes it
 * recursively through deleteDir and then creates it again, empty.
 */
package com.ellaza.obd.serial.ota;

import android.content.Context;
import android.os.Environment;

import com.ellaza.obd.serial.utils.LogHelper;

import java.io.File;

/**
 * OTA文件存放缓存目录管理
 *
 */
public class OtaCacheDirectory {

	private final static String TAG = "OtaCacheDirectory";

	public static File ensureExistOTAFilesDir(Context activity)
			throws IllegalAccessException {
		if (activity == null)
			throw new NullPointerException();

		String packageName = activity.getPackageName();
		// The path is <external storage root>/<package name>/binfile, so each app package gets its
		// own folder.
		File file = new File(
				Environment.getExternalStorageDirectory(), packageName
						+ "/" + "binfile");
		if (!file.exists()) {
    		if (!file.mkdirs()) {
    			print("## 创建bin缓存文件夹异常");
    		}
    	}

		print("## OTA文件夹基础路径 = " + file.getPath());

		// A failed mkdirs is only logged; this existence check is what turns it into an exception.
		if (!file.exists())
			throw new IllegalAccessException("无法访问缓存目录" + file.getPath());

		return file;
	}

	public static void clearCache(Context activity){
		if(activity == null)
			return;

		try {
			File file = ensureExistOTAFilesDir(activity);
			if (file.exists()) {
				deleteDir(file);
			}
			// deleteDir removes the directory itself, so it is created again here.
			ensureExistOTAFilesDir(activity);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	private static void deleteDir(File dir) {
		if(dir.isFile()){
			dir.delete();
			return;
		}
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			// listFiles gives null when the folder cannot be listed, and that case is handled like
			// an empty folder.
			if (files == null || files.length== 0)
				dir.delete();
			else {
				for (int i = 0; i < files.length; i++) {
					deleteDir(files[i]);
				}dir.delete();
			}
		}
	}

	private static void print(String msg) {
		LogHelper.d(TAG, msg);
	}
}
