/*
 * Keeps one shared registry of running DownloadTasks, keyed by download URL, and builds save paths
 * in a download folder on external storage. startDownload starts a new task thread for a URL it
 * does not know, or only swaps the listener when that URL is already running. Tasks remove their
 * own entry when they finish, and cancelDownload removes it at once.
 */
package com.dorrevik.download;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class FileDownloader {
	private static FileDownloader sInstance;
	/**
	 * Entries exist only while a task runs, and the URL is the key, so two requests for one URL
	 * share a task.
	 */
	private HashMap<String, DownloadTask> mHashMap = new HashMap<String, DownloadTask>();

	private final static String DOWNLOAD_DIR_NAME = "/dorrevik/download/";
	private final static String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	private FileDownloader() {
	}

	public static FileDownloader getInstance() {
		if (sInstance == null) {
			sInstance = new FileDownloader();
		}
		return sInstance;
	}

	public void startDownload(DownloadFile downloadFile,
			IDownloadListener listener) {
		DownloadTask downloadTask = mHashMap.get(downloadFile.downloadUrl);
		if (downloadTask != null) {
			Log.i("FileDownloader", "download task is running "
					+ downloadFile.downloadUrl);
			downloadTask.setDownloadListener(listener);
		} else {
			downloadTask = new DownloadTask(downloadFile, listener);
			mHashMap.put(downloadFile.downloadUrl, downloadTask);
			downloadTask.start();
		}
	}

	public void cancelDownload(String downloadUrl) {
		DownloadTask downloadTask = mHashMap.get(downloadUrl);
		if (downloadTask != null) {
			downloadTask.cancelDownload();
			mHashMap.remove(downloadUrl);
		}
	}

	public void removeMap(String downloadUrl) {
		mHashMap.remove(downloadUrl);
	}

	public String getDownloadFilePath(String downloadUrl) {
		File folder = new File(SDCARD_ROOT + DOWNLOAD_DIR_NAME);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String saveFileName;
		int position = downloadUrl.lastIndexOf("/");
		int posToken = downloadUrl.indexOf("?");
		if (posToken == -1 || posToken <= position) {
			saveFileName = downloadUrl.substring(position);
		} else {
			saveFileName = downloadUrl.substring(position, posToken);
		}
		File file = new File(folder, saveFileName);
		return file.getAbsolutePath();
	}

	public String getDownloadFilePathWithName(String fileName) {
		File folder = new File(SDCARD_ROOT + DOWNLOAD_DIR_NAME);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String saveFileName;
		// Falls back to the current time in milliseconds when no name is given.
		if (TextUtils.isEmpty(fileName)) {
			saveFileName = String.valueOf(System.currentTimeMillis());
		} else {
			saveFileName = fileName;
		}
		File file = new File(folder, saveFileName);
		return file.getAbsolutePath();
	}
}
