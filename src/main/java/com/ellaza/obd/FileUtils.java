package com.ellaza.obd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件操作.
 */
final class FileUtils {

	private FileUtils() {
	}

	/** Deletes a file, or a folder with all it holds. */
	static boolean deleteGeneralFile(String path) {
		return deleteFile(new File(path));
	}

	/** Deletes a file, or a folder with all it holds. */
	static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * Unzips into the folder, each entry at its path in the zip when keepPaths, otherwise by its
	 * name alone.
	 */
	static void upZipFile(File zip, String folder, boolean keepPaths) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, keepPaths ? entry.getName() : new File(entry.getName()).getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
			}
		} finally {
			zipFile.close();
		}
	}
}
