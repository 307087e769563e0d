/*
 * Process-wide slot for an IHttpStack the host may supply. It is volatile, so a stack set on one
 * thread is seen by others, and it is null until set.
 */
package com.bytedance.sdk.openadsdk.network;

import com.bytedance.sdk.adnet.face.IHttpStack;

/**
 * Holds the HTTP stack supplied by the host, if any.
 */
public final class HttpStackFactory {

    private static volatile IHttpStack httpStack;

    private HttpStackFactory() {
    }

    /**
     * @return the stack set with {@link #setHttpStack}, or null
     */
    public static IHttpStack getHttpStack() {
        return httpStack;
    }

    public static void setHttpStack(IHttpStack stack) {
        httpStack = stack;
    }
}
