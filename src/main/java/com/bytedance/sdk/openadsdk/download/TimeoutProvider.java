/*
 * Callback that maps a request key to a timeout in milliseconds.
 */
package com.bytedance.sdk.openadsdk.download;

/**
 * Supplies a request's timeout in milliseconds for a request key.
 */
public interface TimeoutProvider {

    long provide(String key);
}
