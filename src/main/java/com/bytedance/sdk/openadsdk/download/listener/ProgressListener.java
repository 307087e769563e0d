/*
 * Callback that receives the progress of a RequestInfo as a percentage from 0 to 100.
 */
package com.bytedance.sdk.openadsdk.download.listener;

import com.bytedance.sdk.openadsdk.download.RequestInfo;

/**
 * Receives download progress (0-100) on the main thread.
 */
public interface ProgressListener {

    void onProgress(RequestInfo requestInfo, int progress);
}
