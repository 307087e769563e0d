/*
 * Contract between the shell and the plugin SDK: init with the merchant and app ids, plus the
 * WeChat handling inherited from ISdkWxHandler.
 */
package com.dorrevik.base;

import android.app.Activity;

import com.dorrevik.InitListener;

/**
 * The SDK inside the plugin apk, created by SdkLoader as com.dorrevik.SdkImpl.
 */
public interface IDorrevikSdk extends ISdkWxHandler {
	public void init(Activity activity, String merchantId, String appId, String serverSeqNum,
			String appKey, InitListener listener);
}
