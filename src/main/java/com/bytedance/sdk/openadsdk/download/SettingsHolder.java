/*
 * Process-wide singleton that holds the primary and secondary TimeoutProvider for child tasks.
 * Setters and getters are plain volatile writes and reads, so a provider set on one thread is seen
 * by the next read elsewhere; both fields stay null until set.
 */
package com.bytedance.sdk.openadsdk.download;

/**
 * Providers used by child tasks.
 */
public final class SettingsHolder {

    /**
     * Built eagerly when the class loads, so getInstance needs no lock.
     */
    private static final SettingsHolder INSTANCE = new SettingsHolder();

    private volatile TimeoutProvider timeoutProvider;
    private volatile TimeoutProvider secondaryTimeoutProvider;

    private SettingsHolder() {
    }

    public static SettingsHolder getInstance() {
        return INSTANCE;
    }

    public TimeoutProvider getTimeoutProvider() {
        return timeoutProvider;
    }

    public void setTimeoutProvider(TimeoutProvider timeoutProvider) {
        this.timeoutProvider = timeoutProvider;
    }

    public TimeoutProvider getSecondaryTimeoutProvider() {
        return secondaryTimeoutProvider;
    }

    public void setSecondaryTimeoutProvider(TimeoutProvider secondaryTimeoutProvider) {
        this.secondaryTimeoutProvider = secondaryTimeoutProvider;
    }
}
