/*
 * Lets a WeChat callback component pass an incoming Intent to an IWXAPIEventHandler and receive
 * the resulting response.
 */
package com.dorrevik.base;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public interface ISdkWxHandler {
	public void handleIntent(Intent intent, IWXAPIEventHandler handler);
	public void onResp(BaseResp resp);
}
