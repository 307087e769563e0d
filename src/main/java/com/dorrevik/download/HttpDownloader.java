/*
 * Downloads a URL into a file on the calling thread. It can add a session cookie, a content type,
 * a referer and a POST body. The outcome is recorded in a DownloadState and a 0–100 progress value
 * that other threads can read through the getters. downloadFile builds and sends the request, then
 * hands the body to writeToFileFromInputStream, which copies it and updates progress. downloadFile
 * then sets the final state, with progress 100 on success and -1 on failure.
 */
package com.dorrevik.download;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

	private final String TAG = "HttpDownloader";
	private int progress = 0;
	private DownloadState downloadState;

	public enum DownloadState
	{
		NOTSTART,
		DOWNLOADING,
		DOWNLOADFAILED,
		DOWNLOADSUCCESS
	}

	public HttpDownloader()
	{
		downloadState = DownloadState.NOTSTART;
		progress = 0;
	}

	public int getProgress()
	{
		return progress;
	}

	public DownloadState getDownloadState()
	{
		return downloadState;
	}


	public boolean downloadFile(String url, String filePath)
	{
		// A plain GET with no cookie, extra headers or body.
		return downloadFile(url,null,null,null,null,null, filePath);
	}

	public boolean downloadFile(String url, String cookieValue, String method, String contentType, String referer, byte[] postData, String filePath)
	{
		downloadState = DownloadState.DOWNLOADING;
		boolean isDownloadOK = false;
		HttpURLConnection conn = null;
		if (method == null)
		{
			method = "GET";
		}

		try {
			URL url2 = new URL(url);
			conn = (HttpURLConnection) url2.openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Charset", "UTF-8");
			if (cookieValue != null)
			{
				cookieValue = cookieValue.trim();
				if (!cookieValue.equals(""))
				{
					// The value is sent as an ASP.NET_SessionId cookie; a value that is blank
					// after trimming sends no cookie.
					conn.setRequestProperty("Cookie", "ASP.NET_SessionId="+cookieValue);
				}
			}

			if (contentType != null)
			{
				contentType = contentType.trim();
				if (!contentType.equals(""))
				{
					conn.setRequestProperty("Content-Type", contentType);
				}
			}

			if (referer != null)
			{
				conn.setRequestProperty("Referer", referer);
			}

			// Output must be enabled before connect so that the POST body can be written after it.
			if (method.equals("POST"))
			{
				conn.setDoOutput(true);
			}

			conn.connect();

			if (postData !=null)
			{
				if (method.equals("POST"))
				{
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					out.write(postData);
					out.flush();
					out.close();
				}
			}

			InputStream is = conn.getInputStream();
			int fileSize = conn.getContentLength();
			// A missing or zero Content-Length is treated as failure because progress needs the
			// total; the thrown exception is caught below and leads to DOWNLOADFAILED.
			if (fileSize > 0)
			{
				if (is != null)
				{
					isDownloadOK = writeToFileFromInputStream(filePath, is, fileSize);
				} else
				{
					throw new Exception("无法获取InputStream");
				}
			} else
			{
				throw new Exception("无法获取文件大小");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally
		{
			if (conn != null)
			{
				try {
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (isDownloadOK)
		{
			downloadState = DownloadState.DOWNLOADSUCCESS;
			progress = 100;
		}else
		{
			downloadState = DownloadState.DOWNLOADFAILED;
			progress = -1;
		}

		return isDownloadOK;
	}

	public boolean writeToFileFromInputStream(String path , InputStream is, int fileSize)
	{
		boolean isDownloadOK = false;
		progress = 0;
		long totalDownloadFileSize = 0L;
		// The do/while(false) acts as a block that break leaves at the first invalid argument;
		// each such argument sets progress to -1 and returns false.
		do
		{
			if (path == null)
			{
				progress = -1;
				break;
			}
			path = path.trim();
			if (path.equals(""))
			{
				progress = -1;
				break;
			}
			if (is == null)
			{
				progress = -1;
				break;
			}
			if (fileSize <=0)
			{
				progress = -1;
				break;
			}
			File file = new File(path);
			File parentFile = file.getParentFile();
			if (!FileUtils.ensureDir(parentFile))
			{
				progress = -1;
				break;
			}
			OutputStream os = null;
			try
			{
				file = new File(path);
				// The file is opened without append, so an existing file is overwritten.
				os = new FileOutputStream(file);
				byte[] buffer = new byte[4 * 1024];
				int count = 0;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
					totalDownloadFileSize = totalDownloadFileSize + count;
					// Percent of the declared size, computed in long: 2048 of 8192 bytes gives 25.
					// It is capped at 100 if more bytes arrive than were declared.
					progress = (int)((totalDownloadFileSize * 100) / fileSize);
					progress = (progress >= 100) ? 100 : progress;
				}
				os.flush();
				isDownloadOK = true;
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (os != null)
				{
					try {
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (isDownloadOK)
			{
				progress = 100;
			}else
			{
				progress = -1;
			}

		}while(false);
		return isDownloadOK;
	}
}
