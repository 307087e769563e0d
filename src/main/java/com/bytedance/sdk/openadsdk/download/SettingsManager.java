/*
 * Same shape as SettingsHolder, but for tasks with no parent: a singleton with a primary and a
 * secondary TimeoutProvider, null until set. Both are read and written as volatile fields, so an
 * update from another thread shows on the next get.
 */
package com.bytedance.sdk.openadsdk.download;

/**
 * Providers used by tasks without a parent task.
 */
public final class SettingsManager {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final SettingsManager INSTANCE = new SettingsManager();

    private volatile TimeoutProvider timeoutProvider;
    private volatile TimeoutProvider secondaryTimeoutProvider;

    private SettingsManager() {
    }

    public static SettingsManager getInstance() {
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
