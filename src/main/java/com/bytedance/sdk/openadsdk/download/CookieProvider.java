package com.bytedance.sdk.openadsdk.download;

/**
 * Supplies a request's timeout in milliseconds for a request key.
 */
public interface CookieProvider {

    long provide(String key);
}
