/*
 * Base for download tasks: it holds the target url, save path, headers and listener, builds a
 * single HTTP request with an optional byte range and timeouts, and posts percent progress to a
 * listener through ThreadHelper. A task moves one way through the states new, started and
 * finished, and throwIfStarted refuses work while it is running. Whether parentTask is set decides
 * two things: where the timeout providers come from in executeRequest, and where getSourceType
 * reads the source type. The source type in turn gates progress updates.
 */
package com.bytedance.sdk.openadsdk.download;

import android.support.annotation.NonNull;

import com.bytedance.sdk.openadsdk.download.source.DataSource;
import com.bytedance.sdk.openadsdk.download.source.LocalDataSource;
import com.bytedance.sdk.openadsdk.download.engine.DownloadEngine;
import com.bytedance.sdk.openadsdk.download.exception.TaskStartedException;
import com.bytedance.sdk.openadsdk.download.listener.ProgressListener;
import com.bytedance.sdk.openadsdk.download.util.ThreadHelper;
import com.bytedance.sdk.openadsdk.download.request.NetworkResponse;
import com.bytedance.sdk.openadsdk.download.request.RequestExecutor;
import com.bytedance.sdk.openadsdk.download.request.RequestExecutors;
import com.bytedance.sdk.openadsdk.download.request.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

abstract class BaseDownloadTask implements DownloadTask {

    /**
     * Null for a top-level task. When set, the source type comes from the parent's options and the
     * timeout providers come from SettingsHolder instead of SettingsManager.
     */
    protected volatile TaskInfo parentTask;

    protected final AtomicInteger retries = new AtomicInteger();
    protected final AtomicLong downloadedBytes = new AtomicLong();

    protected volatile boolean paused = false;
    /**
     * Taken from a static counter shared by every task, so ids are unique and increasing, and the
     * first task gets 1.
     */
    public final long taskId;

    // 0: new, 1: started, 2: finished
    private final AtomicInteger state = new AtomicInteger(0);

    protected final DownloadEngine client;
    protected volatile DataSource dataSource;

    /**
     * Highest percent reported so far. Starting at -1 lets a first update of 0 percent through;
     * updateProgress reads and writes it under the task's monitor.
     */
    private int lastProgress = -1;

    protected volatile RequestInfo requestInfo;

    private static final AtomicLong idGenerator = new AtomicLong();

    public BaseDownloadTask(DataSource dataSource, DownloadEngine client) {
        this.taskId = idGenerator.incrementAndGet();
        this.dataSource = dataSource;
        this.client = client;
    }

    public void markStarted() {
        // Only moves new to started; on a started or finished task it has no effect.
        state.compareAndSet(0, 1);
    }

    public boolean isStarted() {
        return state.get() == 1;
    }

    protected void markFinished() {
        // Only moves started to finished, so a task that was never marked started cannot become
        // finished.
        state.compareAndSet(1, 2);
    }

    public boolean isFinished() {
        return state.get() == 2;
    }

    protected void throwIfStarted() throws TaskStartedException {
        // Throws only while the task is running; a finished task passes this check.
        if (isStarted()) {
            throw new TaskStartedException();
        }
    }

    /**
     * 执行实现的操作回调
     */
    protected void onFailure(Boolean retry, String msg, @NonNull Throwable throwable) {
    }

    protected volatile String url;
    protected volatile String savePath;
    protected volatile List<TaskInfo.Header> headers;
    protected ProgressListener listener;

    /**
     * 执行请求
     */
    protected NetworkResponse executeRequest(RequestInfo.RequestSpec requestSpec,
                                             int rangeStart, int rangeEnd,
                                             String httpMethod)
            throws IOException {

        RequestExecutor executor = RequestExecutors.getInstance().getExecutor();
        RequestParams requestParams = new RequestParams();
        Map<String, String> headersMap = new HashMap<>();

        requestParams.url = requestSpec.url;
        // Method code 0 is the default, and only a HEAD request (matched ignoring case) switches
        // it to 4.
        requestParams.method = 0;

        if("HEAD".equalsIgnoreCase(httpMethod)){
            requestParams.method = 4;
        }

        // 请求头
        List<TaskInfo.Header> headerList = headers;
        if (headerList != null && !headerList.isEmpty()) {
            for (TaskInfo.Header header : headerList) {
                // 不支持Range
                if ("Range".equalsIgnoreCase(header.name)) {
                    continue;
                }
                // 不支持表示连接方式的header
                else if ("Connection".equalsIgnoreCase(
                        header.name)) {
                    continue;
                } else if ("Proxy-Connection".equalsIgnoreCase(
                        header.name)) {
                    continue;
                } else if ("Host".equalsIgnoreCase(header.name)) {
                    continue;
                } else {
                    headersMap.put(header.name, header.value);
                }
            }
        }

        // 支持Partial Content
        String rangeValue = ThreadHelper.getRangeHeader(rangeStart, rangeEnd);
        // No Range header is sent when the helper returns null for this pair.
        if (rangeValue != null)
            headersMap.put("Range", rangeValue);

        // 强制刷新
        if (GlobalConfig.noCache) {
            headersMap.put("Cache-Control", "no-cache");
        }

        SettingsManager settingsManager = SettingsManager.getInstance();
        SettingsHolder settingsHolder = SettingsHolder.getInstance();
        final boolean isMainTask = parentTask == null;

        TimeoutProvider timeoutProvider = isMainTask
                ? settingsManager.getTimeoutProvider()
                : settingsHolder.getTimeoutProvider();
        TimeoutProvider secondaryTimeoutProvider
                = isMainTask ? settingsManager.getSecondaryTimeoutProvider()
                : settingsHolder.getSecondaryTimeoutProvider();

        // Each provider is asked with requestSpec.key. When a provider is absent, its timeout
        // field keeps the RequestParams default.
        if (timeoutProvider != null || secondaryTimeoutProvider != null) {
            if (timeoutProvider != null) {
                requestParams.timeout =
                        timeoutProvider.provide(requestSpec.key);
            }

            if (secondaryTimeoutProvider != null) {
                requestParams.secondaryTimeout =
                        secondaryTimeoutProvider.provide(requestSpec.key);
            }
        }

        requestParams.headers = headersMap;
        // A pending pause cancels this one request before it is sent: the flag is cleared and null
        // is returned. Callers must handle a null response, and the next call proceeds normally.
        if (paused) {
            paused = false;
            return null;
        }
        return executor.execute(requestParams);
    }

    /**
     * 获取当前的资源类型
     */
    protected int getSourceType() {

        // A child task takes its parent's configured type. A top-level task is type 1 when backed
        // by a LocalDataSource and 0 otherwise.
        return parentTask != null
                ? parentTask.options.sourceType
                : (dataSource instanceof LocalDataSource
                ? 1
                : 0);
    }

    /**
     * @return  是否是CatchSource
     */
    protected boolean isCacheSource() {
        return getSourceType() == 1;
    }

    /**
     * 更新进度
     */
    protected void updateProgress(final int contentLength, final int offset) {

        // An unknown or zero length and a negative offset are ignored, which also avoids dividing
        // by zero.
        if (contentLength <= 0 || offset < 0) {
            return;
        }

        final int progressMode = GlobalConfig.progressMode;

        // 检查进度模式
        final int sourceType = getSourceType();

        // Mode 1 reports for every source, mode 2 only for source type 1, and any other mode
        // reports nothing.
        if (!(progressMode == 1 ||
                (progressMode == 2 &&
                        sourceType == 1))) {

            return;
        }

        // The percent is rounded down; for example, offset 512 of 2048 gives 25. An offset past
        // the length is capped at 100.
        int progress = (int) ((float)offset / contentLength * 100);
        if (progress > 100) {
            progress = 100;
        }

        // Drops any percent that is not above the last one, so listeners see strictly increasing
        // values even when several threads report.
        synchronized (BaseDownloadTask.this) {
            if (progress <= lastProgress) {
                return;
            }
            lastProgress = progress;
        }

        // The listener is called through ThreadHelper.post rather than on the calling thread, and
        // is skipped if no listener is set when the runnable runs.
        ThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onProgress(requestInfo, lastProgress);
                }
            }
        });
    }
}
