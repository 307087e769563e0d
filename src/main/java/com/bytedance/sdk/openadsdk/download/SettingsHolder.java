package com.bytedance.sdk.openadsdk.download;

/**
 * Providers used by child tasks.
 */
public final class SettingsHolder {

    private static final SettingsHolder INSTANCE = new SettingsHolder();

    private volatile CookieProvider cookieProvider;
    private volatile CookieProvider secondaryCookieProvider;

    private SettingsHolder() {
    }

    public static SettingsHolder getInstance() {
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
