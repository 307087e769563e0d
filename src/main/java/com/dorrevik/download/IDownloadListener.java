/*
 * Receives progress, the finished file's path, and numeric error codes from a download task.
 */
package com.dorrevik.download;

public interface IDownloadListener {
	public void onProgressUpdate(long currentSize, long totalSize);

	public void onDonwloadSuccess(String filePath);

	public void onDownloadError(int errorCode);
}
