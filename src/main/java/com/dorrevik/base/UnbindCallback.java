package com.dorrevik.base;

import com.dorrevik.LoginInfo;

/**
 * 解绑功能的回调接口
 */
public interface UnbindCallback {
	/**
	 * 成功解绑定之后的回调接口
	 *
	 * @param platform 绑定方式[0-手机，1微信，2qq]
	 * @param loginInfo 用户信息
	 * <br> {@link com.dorrevik.LoginInfo}
	 */
	void onUnbindSuccess(int platform, LoginInfo loginInfo);
	/**
	 * 失败解绑定之后的回调接口
	 *
	 * @param platform 绑定方式[0-手机，1微信，2qq]
	 * @param errorCode 错误码
	 * @param errorMessage 错误信息
	 */
	void onUnbindFailure(int platform, int errorCode, String errorMessage);
}
