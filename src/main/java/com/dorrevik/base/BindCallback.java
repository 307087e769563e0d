package com.dorrevik.base;

import com.dorrevik.LoginInfo;

/**
 * 绑定功能的回调接口
 */
public interface BindCallback {
	/** 手机 */
	public static final int PLATFORM_PHONE = 0;
	/** 微信 */
	public static final int PLATFORM_WECHAT = 1;
	/** QQ */
	public static final int PLATFORM_QQ = 2;
	/**
	 * 绑定成功响应之后的回调接口
	 *
	 * @param platform [0-手机，1微信，2qq]
	 * @param loginInfo 用户信息
	 * <br> {@link com.dorrevik.LoginInfo}
	 */
	void onBindSuccess(int platform, LoginInfo loginInfo);
	/**
	 * 绑定失败响应之后的回调接口
	 *
	 * @param platform 绑定方式[0-手机，1微信，2qq]
	 * @param errorCode 错误码
	 * @param errorMessage 错误信息
	 */
	void onBindFailure(int platform, int errorCode, String errorMessage);
}
