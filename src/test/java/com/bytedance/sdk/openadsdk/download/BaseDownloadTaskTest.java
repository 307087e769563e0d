/*
 * Exercises BaseDownloadTask's request building, timeouts, pause handling, progress reporting and
 * lifecycle flags against a loopback server. spec starts that server, which records each request's
 * headers in seen and answers 206 with a four-byte body. Tests that change GlobalConfig or the
 * timeout providers rely on reset to restore those process-wide values.
 */
package com.bytedance.sdk.openadsdk.download;

import static com.dorrevik.TestHttp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.sdk.openadsdk.download.exception.TaskStartedException;
import com.bytedance.sdk.openadsdk.download.source.DataSource;
import com.bytedance.sdk.openadsdk.download.source.LocalDataSource;
import com.dorrevik.TestHttp;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The download-task base, through a subclass as a library caller writes one. */
@RunWith(RobolectricTestRunner.class)
public class BaseDownloadTaskTest {
    private HttpServer server;
    /**
     * Stays null until the server sees a request, which lets a test prove that nothing was sent.
     */
    private Headers seen;

    /**
     * Task adds nothing of its own, so every call runs BaseDownloadTask's code.
     */
    static class Task extends BaseDownloadTask {
        Task(DataSource dataSource) {
            super(dataSource, null);
        }
    }

    @After
    public void reset() {
        if (server != null) {
            server.stop(0);
        }
        // GlobalConfig and both timeout providers are static. Without this reset, a value set in
        // one test would change the next.
        GlobalConfig.noCache = false;
        GlobalConfig.progressMode = 0;
        SettingsManager.getInstance().setTimeoutProvider(null);
        SettingsHolder.getInstance().setTimeoutProvider(null);
    }

    private RequestInfo.RequestSpec spec(String path) throws Exception {
        server = TestHttp.serve(0, exchange -> {
            seen = exchange.getRequestHeaders();
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // Sleeps well past the 300 ms timeouts the tests set, so /slow trips them.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Answers 206 with Content-Length 4 for "part", whatever Range was asked.
            TestHttp.respond(exchange, 206, "part".getBytes(), 4);
        });
        RequestInfo.RequestSpec spec = new RequestInfo.RequestSpec();
        spec.url = TestHttp.url(server, path);
        spec.key = "video";
        return spec;
    }

    private static TaskInfo.Header header(String name, String value) {
        TaskInfo.Header header = new TaskInfo.Header();
        header.name = name;
        header.value = value;
        return header;
    }

    @Test
    public void sendsFilteredHeadersOwnRangeAndNoCache() throws Exception {
        Task task = new Task(null);
        // Range, Connection, Proxy-Connection and Host given by the caller must not reach the
        // wire. X-Game is an ordinary header that passes through.
        task.headers = Arrays.asList(header("Range", "bytes=0-1"), header("Connection", "close"),
                header("Proxy-Connection", "close"), header("Host", "elsewhere"), header("X-Game", "1"));
        GlobalConfig.noCache = true;

        // The task's own range of 100 to 199 replaces the caller's bytes=0-1.
        assertEquals(206, task.executeRequest(spec("/file"), 100, 199, "GET").getStatusCode());
        assertEquals("bytes=100-199", seen.getFirst("Range"));
        assertEquals("1", seen.getFirst("X-Game"));
        assertEquals("no-cache", seen.getFirst("Cache-Control"));
        // This only checks that the caller's close is gone; the HTTP stack may still send a
        // Connection value of its own.
        assertFalse("close".equals(seen.getFirst("Connection")));
        assertNull(seen.getFirst("Proxy-Connection"));
        // Host comes from the URL, not from the caller's elsewhere.
        assertTrue(seen.getFirst("Host").startsWith("127.0.0.1"));
    }

    @Test
    public void providerTimeoutsApplyToMainAndChildTasks() throws Exception {
        RequestInfo.RequestSpec spec = spec("/slow");
        // The main task's timeout comes from SettingsManager, looked up by the spec key video. Any
        // other key gets 0.
        SettingsManager.getInstance().setTimeoutProvider(key -> "video".equals(key) ? 300 : 0);
        assertTimesOut(new Task(null), spec);

        Task child = new Task(null);
        // Setting parentTask makes this a child task, whose timeout comes from SettingsHolder
        // instead.
        child.parentTask = new TaskInfo();
        SettingsHolder.getInstance().setTimeoutProvider(key -> 300);
        assertTimesOut(child, spec);
    }

    private static void assertTimesOut(Task task, RequestInfo.RequestSpec spec) throws Exception {
        try {
            task.executeRequest(spec, 0, -1, "GET");
            throw new AssertionError("no timeout");
        } catch (SocketTimeoutException expected) {
            // the provider's 300 ms
        }
    }

    @Test
    public void returnsNullOnceWhenPaused() throws Exception {
        Task task = new Task(null);
        task.paused = true;
        RequestInfo.RequestSpec spec = spec("/file");

        // The first call sees paused, sends nothing and returns null. The second call goes out
        // although the test never resets paused, so the pause blocks only one call.
        assertNull(task.executeRequest(spec, 0, -1, "HEAD"));
        assertNull(seen);
        assertNotNull(task.executeRequest(spec, 0, -1, "HEAD"));
    }

    private static List<Integer> progress(int mode, DataSource source, int... offsets) throws Exception {
        GlobalConfig.progressMode = mode;
        List<Integer> reported = new ArrayList<>();
        Task task = new Task(source);
        task.listener = (info, progress) -> reported.add(progress);
        for (int offset : offsets) {
            task.updateProgress(200, offset);
            // With a false condition, until always runs the main looper for the full 60 ms,
            // delivering the progress callbacks posted there.
            until(() -> false, 60);
        }
        return reported;
    }

    @Test
    public void reportsOnlyRisingProgressUnderItsMode() throws Exception {
        // With a total of 200 in mode 1, offset 20 gives 10%. The repeated 20 and the lower 10 are
        // dropped, 100 gives 50%, and 300 is reported as 100, not 150.
        assertEquals(Arrays.asList(10, 50, 100), progress(1, null, 20, 20, 10, 100, 300));
        // Mode 2 reports only when the task has a LocalDataSource, and mode 0 reports nothing even
        // then.
        assertEquals(Collections.emptyList(), progress(2, null, 20));
        assertEquals(Collections.singletonList(10), progress(2, new LocalDataSource(), 20));
        assertEquals(Collections.emptyList(), progress(0, new LocalDataSource(), 20));
    }

    @Test
    public void movesFromNewToStartedToFinished() throws Exception {
        Task task = new Task(null);
        task.throwIfStarted();
        task.markStarted();
        assertTrue(task.isStarted());
        try {
            task.throwIfStarted();
            throw new AssertionError("not thrown");
        } catch (TaskStartedException expected) {
            // started
        }
        task.markFinished();
        assertTrue(task.isFinished());
        // Finished is terminal: markStarted after markFinished does not make the task started
        // again.
        task.markStarted();
        assertFalse(task.isStarted());
    }
}
