package com.dorrevik.base;

/**
 * Callbacks for regular ads. One reports the load result and the other reports that showing has
 * finished, each with a result code.
 */
public interface AdCallback {
	/**
	 * 当广告加载完成时，触发该方法，主要用于普通广告
	 * <p>
	 * @param resultCode 广告结果返回码
	 * @param adSource 当前播放的广告来源
	 * @param adId 当前播放的广告ID
	 * @param errorMessage 失败信息
	 */
	void onAdLoadResult(int resultCode, String adSource, String adId, String errorMessage);
	
	/**
	 * 当广告展示完成后回调，主要用于普通广告
	 * <p>
	 * @param resultCode 广告结果返回码
	 * @param adSource 当前播放的广告来源
	 * @param adId 当前播放的广告ID
	 * @param errorMessage 错误信息
	 */
	void onAdShowCompleted(int resultCode, String adSource, String adId, String errorMessage);
}
