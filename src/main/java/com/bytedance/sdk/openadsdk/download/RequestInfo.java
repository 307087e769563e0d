/*
 * Carries a request's url and the key used to look up its timeout from a TimeoutProvider.
 */
package com.bytedance.sdk.openadsdk.download;

/**
 * Describes what a download requests.
 */
public class RequestInfo {

    public static class RequestSpec {
        public String url;
        // Passed to the timeout providers to look up the timeout.
        public String key;
    }
}
