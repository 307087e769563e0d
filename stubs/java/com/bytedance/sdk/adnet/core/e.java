// Stand-in for the ad SDK's network library (not served anywhere), written from the callers.
package com.bytedance.sdk.adnet.core;

/**
 * Retry policy; here it only carries the timeout.
 */
public class e {

    public static final int DEFAULT_TIMEOUT_MS = 10000;

    private int timeoutMs = DEFAULT_TIMEOUT_MS;

    /**
     * Sets the timeout in ms (used for both connect and read).
     */
    public e a(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
