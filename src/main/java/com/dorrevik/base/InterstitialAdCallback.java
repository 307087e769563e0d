package com.dorrevik.base;

/**
 * One callback each for an interstitial ad's load result, display and closing. Only load and close
 * carry a result code.
 */
public interface InterstitialAdCallback {

	/**
	 * 当插屏广告加载完成时，触发该方法
	 * @param resultCode 广告结果返回码  
	 * @param adSource 当前播放的广告来源
	 * @param adId 当前播放的广告ID
	 * @param errorMessage 失败信息
	 */
	void onInterAdLoadResult(int resultCode, String adSource, String adId,
			String errorMessage);

	/**
	 * 当插屏广告显示时，触发该方法
	 * @param adSource 当前播放的广告来源
	 * @param adId 当前播放的广告ID
	 */
	void onInterAdShow(String adSource, String adId);

	/**
	 * 当插屏广告关闭时，触发该方法
	 * @param resultCode 广告结果返回码 
	 * @param adSource 当前播放的广告来源
	 * @param adId 当前播放的广告ID
	 * @param errorMessage 失败信息
	 */
	void onInterAdClosed(int resultCode, String adSource, String adId,
			String errorMessage);
}
