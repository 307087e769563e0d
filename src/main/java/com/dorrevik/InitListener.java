/*
 * Callback pair for the SDK's init outcome: success, or failure with a message.
 */
package com.dorrevik;

/**
 * 初始化结果回调
 */
public interface InitListener {
    void onInitComplete();

    void onFailed(String errMsg);
}
