package com.bytedance.sdk.openadsdk.download.source;

/**
 * Where a task's data comes from.
 */
public interface DataSource {
}
