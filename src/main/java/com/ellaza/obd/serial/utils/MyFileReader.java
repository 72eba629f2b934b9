/*
 * Reads a whole file into a byte array through java.nio Files.readAllBytes, and passes any
 * IOException on to the caller.
 */
package com.ellaza.obd.serial.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件读取.
 */
public final class MyFileReader {

	private MyFileReader() {
	}

	/**
	 * The whole file.
	 */
	public static byte[] readAllBytes2(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
