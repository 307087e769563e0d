/*
 * Downloads one DownloadFile on its own thread, resuming from a partial file on disk when it can,
 * and reports progress, success or a numeric error code to an IDownloadListener. run decides
 * whether to resume or restart and sends the GET, adding a Range header when resuming. It then
 * streams the body into savePath and updates the DownloadFile's fileSize and restartDownload
 * fields as it learns more. On every exit it removes its URL from FileDownloader. A 301 or 302
 * starts a fresh task for the Location URL through FileDownloader, and cancelDownload stops the
 * read loop without any callback.
 */
package com.dorrevik.download;

import android.os.Environment;
import android.text.TextUtils;

import com.dorrevik.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends Thread {
	private DownloadFile mDownloadFile;
	private IDownloadListener mListener;
	/**
	 * Bytes already in the file: it starts as the on-disk length when resuming and grows by each
	 * chunk written.
	 */
	private long mCurrentLength = 0;
	private String mVolumnPath;
	/**
	 * Set by cancelDownload from another thread and checked once per read in run.
	 */
	public boolean isCancel = false;
	private HttpURLConnection conn;
	private FileOutputStream fos;

	public DownloadTask(DownloadFile downloadFile, IDownloadListener listener) {
		super();
		this.mDownloadFile = downloadFile;
		this.mListener = listener;
		this.mCurrentLength = 0;
		this.mVolumnPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
	}

	@Override
	public void run() {
		try {
			URL url = new URL(mDownloadFile.downloadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setUseCaches(false);
			conn.setDoInput(true);
         conn.setInstanceFollowRedirects(true);
         conn.setRequestMethod("GET");

         File downloadedFile = new File(mDownloadFile.savePath);
			// A zero-length file, or one longer than a known expected size (fileSize >= 0), is
			// deleted and fetched from scratch. Otherwise its length becomes the resume offset,
			// e.g. 1000 bytes of 5000.
			if (downloadedFile.exists()) {
				long fileSize = downloadedFile.length();
				if (fileSize == 0
						|| ((mDownloadFile.fileSize >= 0) && (fileSize > mDownloadFile.fileSize))) {
					mCurrentLength = 0;
					mDownloadFile.restartDownload = false;
					// 文件可能被修改，删除文件，重新下载
					downloadedFile.delete();
				} else {
					mDownloadFile.restartDownload = true;
					mCurrentLength = downloadedFile.length();
				}
			}

			// When the on-disk length already equals a known positive size, the task reports
			// success without connecting.
			if ((mDownloadFile.fileSize > 0)
					&& (mCurrentLength == mDownloadFile.fileSize)) {
				// 已经下载完毕
				if (mListener != null) {
					mListener.onDonwloadSuccess(mDownloadFile.savePath);
				}
				return;
			}

			if (mDownloadFile.restartDownload && mCurrentLength != 0) {
				conn.setRequestProperty("Range", "bytes=" + mCurrentLength
						+ "-");
			}
			conn.connect();
			int resCode = conn.getResponseCode();
			long responseContentLength = conn.getContentLength();
			// A 200 answer to a Range request carries the whole file, so it is written from zero.
			if (resCode == 200 && mDownloadFile.restartDownload) {
				mDownloadFile.restartDownload = false;
				mCurrentLength = 0;
			}
			// On resume, Content-Length covers only the remaining bytes, so the total is the
			// on-disk length plus that: 1000 + 4000 = 5000. Without a Content-Length (a chunked
			// answer) the size is unknown, -1.
			if (responseContentLength < 0) {
				mDownloadFile.fileSize = -1;
			} else if (mDownloadFile.restartDownload) {
				mDownloadFile.fileSize = mCurrentLength
						+ responseContentLength;
			} else {
				mDownloadFile.fileSize = responseContentLength;
			}
			// check storage size
			if (!FileUtils.hasAvailableStorage(this.mVolumnPath,
					responseContentLength)) {
				if (mListener != null) {
					// 存储空间不足
					mListener.onDownloadError(1);
				}
				return;
			}

			// 206 is accepted only for a resumed request. Append mode places the resumed bytes
			// after those already on disk; a whole file replaces them.
			if (resCode == 200
					|| (resCode == 206 && mDownloadFile.restartDownload)) {
				fos = new FileOutputStream(mDownloadFile.savePath, mDownloadFile.restartDownload);
				byte[] buf = new byte[4096];
				InputStream is = conn.getInputStream();
				// 取消时直接退出，不回调结果
				while (!isCancel) {
					int readCount = is.read(buf);
					// At end of stream the download counts as a success when the size is unknown
					// (-1) or the byte count matches; otherwise it is error 2.
					if (readCount == -1) {
						if (mListener != null) {
							if (mDownloadFile.fileSize < 0 || mCurrentLength == mDownloadFile.fileSize) {
								mListener.onDonwloadSuccess(mDownloadFile.savePath);
							} else {
								// 下载长度与文件大小不符
								mListener.onDownloadError(2);
							}
						}
						break;
					}
					fos.write(buf, 0, readCount);
					mCurrentLength += readCount;
					if (mListener != null) {
						mListener.onProgressUpdate(mCurrentLength,
								mDownloadFile.fileSize);
					}
				}
            } else if (resCode == 301 || resCode == 302) {
               // Redirects the connection did not follow itself go to handleRedirect; an empty
               // Location gives error 2.
               String location = conn.getHeaderField("Location");
               if (TextUtils.isEmpty(location)) {
                  if (mListener != null) {
                     mListener.onDownloadError(2);
                  }
               } else {
                  handleRedirect(location);
               }
            } else {
				if (mListener != null) {
					// http code 错误
					mListener.onDownloadError(3);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (mListener != null) {
				// 网络IO错误
				mListener.onDownloadError(4);
			}
		} finally {
			// Runs on every exit, including the early returns and cancellation, so the same URL
			// can be started again afterwards.
			FileDownloader.getInstance().removeMap(mDownloadFile.downloadUrl);
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fos = null;
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

   /**
    * Starts a separate task for the redirect target. It is saved in the same folder under the MD5
    * of the Location URL and keeps the known size and the same listener; the current task then
    * finishes and removes its own URL.
    */
   private void handleRedirect(String location) {
      FileDownloader fileDownloader = FileDownloader.getInstance();
      DownloadFile downloadFile = new DownloadFile();
      downloadFile.downloadUrl = location;
      File saveFile = new File(mDownloadFile.savePath);
      File saveFolder = saveFile.getParentFile();
      if (!saveFolder.exists()) {
         saveFolder.mkdirs();
      }
      downloadFile.savePath = new File(saveFolder, Util.md5(location)).getAbsolutePath();
      downloadFile.fileSize = mDownloadFile.fileSize;
      fileDownloader.startDownload(downloadFile, mListener);
   }
	/**
	 * Sets the flag that the read loop checks and disconnects on a separate thread, so the caller
	 * is not blocked by the teardown.
	 */
	public void cancelDownload() {
		this.isCancel = true;
		if (conn != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}).start();
		}
	}

	/**
	 * Lets FileDownloader give the task the latest caller's listener when the same URL is
	 * requested again.
	 */
	public void setDownloadListener(IDownloadListener listener) {
		mListener = listener;
	}
}
