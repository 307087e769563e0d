/*
 * Runs a download request through the shared HTTP stack, or through a locally built stack when the
 * factory supplies none, and wraps the raw response together with the parameters that produced it.
 */
package com.bytedance.sdk.openadsdk.download.request;

import com.bytedance.sdk.adnet.core.HttpResponse;
import com.bytedance.sdk.adnet.core.h;
import com.bytedance.sdk.adnet.face.IHttpStack;
import com.bytedance.sdk.openadsdk.network.HttpStackFactory;

import java.io.IOException;

/**
 * 默认的网络请求执行器
 *
 */
public class DefaultRequestExecutor implements RequestExecutor {

    private IHttpStack httpStack;

    public DefaultRequestExecutor() {
        this.httpStack = HttpStackFactory.getHttpStack();
        if(httpStack == null) {
            httpStack = new h();
        }
    }


    @Override
    public NetworkResponse execute(RequestParams requestParams) throws IOException {

        NetworkRequest request = new NetworkRequest(requestParams.method, requestParams.url);
        // A timeout of -1 keeps the request's default retry policy; any other value is narrowed to
        // int for the new policy.
        if (requestParams.timeout != -1) {
            request.setRetryPolicy(new com.bytedance.sdk.adnet.core.e().a((int) requestParams.timeout));
        }

        HttpResponse response = httpStack.performRequest(request, requestParams.headers);
        return new HttpStackResponse(response, requestParams);
    }

}
