/*
 * Plain mutable record of one download's url, target path, expected size and resume flag.
 */
package com.dorrevik.download;

/**
 * One file to download. fileSize is -1 when unknown; restartDownload marks a resumed download.
 */
public class DownloadFile {
	public String downloadUrl;
	public String savePath;
	public long fileSize = -1;
	public boolean restartDownload;
}
