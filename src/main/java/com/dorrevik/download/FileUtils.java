/*
 * Static file helpers for downloads: a free-space check, folder creation and recursive delete.
 */
package com.dorrevik.download;

import java.io.File;

public class FileUtils {

	/**
	 * Whether the volume holding path has room for bytes more.
	 */
	public static boolean hasAvailableStorage(String path, long bytes) {
		return new File(path).getUsableSpace() >= bytes;
	}

	/**
	 * True when the folder exists or was made.
	 */
	public static boolean ensureDir(File dir) {
		// isDirectory is tested first, so an existing folder returns true without calling mkdirs;
		// a plain file at that path gives false.
		return dir != null && (dir.isDirectory() || dir.mkdirs());
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		// listFiles is null for plain files, so only folders recurse. Each child is deleted before
		// its parent, which must be empty before it can be removed.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}
}
