/*
 * Singleton that creates one DefaultRequestExecutor on first use and hands that same executor to
 * every later caller.
 */
package com.bytedance.sdk.openadsdk.download.request;

/**
 * Holds the executor used by download tasks.
 */
public final class RequestExecutors {

    private static final RequestExecutors INSTANCE = new RequestExecutors();

    private RequestExecutor executor;

    private RequestExecutors() {
    }

    public static RequestExecutors getInstance() {
        return INSTANCE;
    }

    /**
     * Created on first use, so a stack set on HttpStackFactory before that is picked up.
     */
    public synchronized RequestExecutor getExecutor() {
        // The method is synchronized on the instance, so two concurrent first calls cannot each
        // build an executor.
        if (executor == null) {
            executor = new DefaultRequestExecutor();
        }
        return executor;
    }
}
