// Stand-in for the ad SDK's network library (not served anywhere), written from the callers.
package com.bytedance.sdk.adnet.core;

/**
 * Base class of requests: method, url and retry policy.
 */
public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
        int HEAD = 4;
    }

    private final int method;
    private final String url;
    private e retryPolicy = new e();

    public Request(int method, String url) {
        this.method = method;
        this.url = url;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public void setRetryPolicy(e retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public e getRetryPolicy() {
        return retryPolicy;
    }
}
