package com.bytedance.sdk.openadsdk.download;

/**
 * Providers used by tasks without a parent task.
 */
public final class SettingsManager {

    private static final SettingsManager INSTANCE = new SettingsManager();

    private volatile CookieProvider cookieProvider;
    private volatile CookieProvider secondaryCookieProvider;

    private SettingsManager() {
    }

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    public CookieProvider getCookieProvider() {
        return cookieProvider;
    }

    public void setCookieProvider(CookieProvider cookieProvider) {
        this.cookieProvider = cookieProvider;
    }

    public CookieProvider getSecondaryCookieProvider() {
        return secondaryCookieProvider;
    }

    public void setSecondaryCookieProvider(CookieProvider secondaryCookieProvider) {
        this.secondaryCookieProvider = secondaryCookieProvider;
    }
}
