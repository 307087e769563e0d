package com.bytedance.sdk.openadsdk.download.source;

/**
 * A local (cache) data source.
 */
public class LocalDataSource implements DataSource {
}
