package com.bytedance.sdk.openadsdk.download;

/**
 * Marker for download tasks.
 */
public interface DownloadTask {
}
