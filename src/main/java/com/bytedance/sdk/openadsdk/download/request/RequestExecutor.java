/*
 * Single-method contract: send the described request and return its response, or throw IOException
 * on failure.
 */
package com.bytedance.sdk.openadsdk.download.request;

import java.io.IOException;

/**
 * Sends a request and returns its response.
 */
public interface RequestExecutor {

    NetworkResponse execute(RequestParams requestParams) throws IOException;
}
