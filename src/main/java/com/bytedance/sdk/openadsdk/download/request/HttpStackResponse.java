/*
 * Adapts the network library's HttpResponse to NetworkResponse by forwarding each call to it. The
 * one change to the data is in getHeaders, which never returns null.
 */
package com.bytedance.sdk.openadsdk.download.request;

import com.bytedance.sdk.adnet.core.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * A {@link NetworkResponse} over the network library's response.
 */
public class HttpStackResponse implements NetworkResponse {

    private final HttpResponse response;
    private final RequestParams requestParams;

    public HttpStackResponse(HttpResponse response, RequestParams requestParams) {
        this.response = response;
        this.requestParams = requestParams;
    }

    @Override
    public int getStatusCode() {
        return response.getStatusCode();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = response.getHeaders();
        // Callers can iterate the result without a null check; a response with no headers yields
        // an empty, immutable map.
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    public long getContentLength() {
        return response.getContentLength();
    }

    @Override
    public InputStream getBody() {
        return response.getContent();
    }

    @Override
    public void close() throws IOException {
        // Closing the body stream is all close does; a response with no body, such as one to HEAD,
        // has nothing to close.
        InputStream body = response.getContent();
        if (body != null) {
            body.close();
        }
    }
}
