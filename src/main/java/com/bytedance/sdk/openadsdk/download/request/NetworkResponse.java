/*
 * Read-only view of a download response: status, headers, length and body stream. Because it is
 * Closeable it fits try-with-resources, which releases the body when the block ends.
 */
package com.bytedance.sdk.openadsdk.download.request;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;

/**
 * A response to a download request. Close it to release the body.
 */
public interface NetworkResponse extends Closeable {

    int getStatusCode();

    Map<String, String> getHeaders();

    /**
     * @return the Content-Length, or -1 when unknown
     */
    long getContentLength();

    /**
     * @return the body, or null when there is none (e.g. HEAD)
     */
    InputStream getBody();
}
