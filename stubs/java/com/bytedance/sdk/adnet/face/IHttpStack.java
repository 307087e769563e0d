// Stand-in for the ad SDK's network library (not served anywhere), written from the callers.
package com.bytedance.sdk.adnet.face;

import com.bytedance.sdk.adnet.core.HttpResponse;
import com.bytedance.sdk.adnet.core.Request;

import java.io.IOException;
import java.util.Map;

/**
 * Performs a request and returns the raw response.
 */
public interface IHttpStack {

    HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException;
}
