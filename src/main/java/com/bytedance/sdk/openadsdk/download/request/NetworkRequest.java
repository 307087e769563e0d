/*
 * A Request with no parsed result type (Void), built from a method code and a url for the network
 * library's stack.
 */
package com.bytedance.sdk.openadsdk.download.request;

import com.bytedance.sdk.adnet.core.Request;

/**
 * A download request for the network library's stack.
 */
public class NetworkRequest extends Request<Void> {

    public NetworkRequest(int method, String url) {
        super(method, url);
    }
}
