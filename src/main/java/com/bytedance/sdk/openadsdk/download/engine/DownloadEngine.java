package com.bytedance.sdk.openadsdk.download.engine;

/**
 * The engine that runs download tasks.
 */
public interface DownloadEngine {
}
