// Stand-in for the ad SDK's network library (not served anywhere), written from the callers.
package com.bytedance.sdk.adnet.core;

import java.io.InputStream;
import java.util.Map;

/**
 * A raw HTTP response: status code, headers, content length and body.
 */
public final class HttpResponse {

    private final int statusCode;
    private final Map<String, String> headers;
    private final long contentLength;
    private final InputStream content;

    public HttpResponse(int statusCode, Map<String, String> headers, long contentLength,
                        InputStream content) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.contentLength = contentLength;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * @return the Content-Length, or -1 when unknown
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * @return the body, or null when there is none
     */
    public InputStream getContent() {
        return content;
    }
}
