/*
 * Static helpers for downloads: building an HTTP Range value and posting work to the main thread.
 */
package com.bytedance.sdk.openadsdk.download.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadHelper {

    private ThreadHelper() {
    }

    /**
     * The holder class delays creating the main-thread Handler until post is first called.
     */
    private static final class MainHandlerHolder {
        static final Handler HANDLER = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the HTTP Range value for the given offsets. A negative end, or an end before start,
     * leaves the range open; a negative start counts as 0. Returns null when no range is needed.
     */
    public static String getRangeHeader(int start, int end) {
        if (start < 0) {
            start = 0;
        }
        // For example, (100, -1) gives "bytes=100-", (0, -1) gives null, (10, 5) gives "bytes=10-"
        // and (0, 99) gives "bytes=0-99".
        if (end < 0 || end < start) {
            return start > 0 ? "bytes=" + start + "-" : null;
        }
        return "bytes=" + start + "-" + end;
    }

    /**
     * Runs the runnable on the main thread.
     */
    public static void post(Runnable runnable) {
        MainHandlerHolder.HANDLER.post(runnable);
    }
}
