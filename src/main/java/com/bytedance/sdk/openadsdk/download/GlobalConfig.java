/*
 * Process-wide switches read by the download code: whether to send no-cache and when to report
 * progress. Both are volatile, so a change made on one thread is seen by others.
 */
package com.bytedance.sdk.openadsdk.download;

/**
 * Process-wide download settings.
 */
public final class GlobalConfig {

    // Sends "Cache-Control: no-cache" with every request when true.
    public static volatile boolean noCache = false;

    // 1: report progress for every source, 2: only for local sources, other values: never.
    public static volatile int progressMode = 0;

    private GlobalConfig() {
    }
}
