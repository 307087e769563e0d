/*
 * Tests HttpDownloader's blocking downloadFile against a local server. The server logs each
 * request's method, Cookie header and body into seen, and returns a fixed body, sending length 0
 * for /chunked. The tests check the returned boolean, getDownloadState, getProgress and the
 * written bytes after a success and after a failure. They also check the overload that takes a
 * session, method, content type and body.
 */
package com.dorrevik.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrevik.TestHttp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Blocking download with state and progress. */
public class HttpDownloaderTest {
    private static final byte[] CONTENT = "plugin bytes".getBytes();
    private final StringBuilder seen = new StringBuilder();
    private HttpServer server;

    @After
    public void stop() {
        // There is no null check, because every test calls serve() first.
        server.stop(0);
    }

    private void serve() throws Exception {
        server = TestHttp.serve(0, exchange -> {
            seen.append(exchange.getRequestMethod()).append(' ')
                    .append(exchange.getRequestHeaders().getFirst("Cookie")).append(' ')
                    .append(TestHttp.read(exchange.getRequestBody()));
            TestHttp.respond(exchange, 200, CONTENT, exchange.getRequestURI().getPath().equals("/chunked") ? 0 : CONTENT.length);
        });
    }

    @Test
    public void writesFileAndEndsAt100() throws Exception {
        serve();
        // The "sub" folder does not exist yet, so the later content check only passes if
        // downloadFile creates missing parent folders.
        File file = new File(Files.createTempDirectory("dl").toFile(), "sub/plugin.apk");
        HttpDownloader downloader = new HttpDownloader();

        assertTrue(downloader.downloadFile(TestHttp.url(server, "/file"), file.getPath()));
        assertEquals(HttpDownloader.DownloadState.DOWNLOADSUCCESS, downloader.getDownloadState());
        // A finished download reports progress 100.
        assertEquals(100, downloader.getProgress());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));

        // seen accumulates across both downloads, so only the end of the string, from this second
        // request, is checked. The padded session " abc " is expected to arrive trimmed as the
        // cookie ASP.NET_SessionId=abc.
        assertTrue(downloader.downloadFile(TestHttp.url(server, "/file"), " abc ", "POST",
                "text/plain", null, "body".getBytes(), file.getPath()));
        assertTrue(seen.toString().endsWith("POST ASP.NET_SessionId=abc body"));
    }

    @Test
    public void failsWithoutContentLength() throws Exception {
        serve();
        File file = new File(Files.createTempDirectory("dl").toFile(), "plugin.apk");
        HttpDownloader downloader = new HttpDownloader();

        // Without a content length the download is expected to fail, returning false, with state
        // DOWNLOADFAILED and progress -1.
        assertFalse(downloader.downloadFile(TestHttp.url(server, "/chunked"), file.getPath()));
        assertEquals(HttpDownloader.DownloadState.DOWNLOADFAILED, downloader.getDownloadState());
        assertEquals(-1, downloader.getProgress());
    }
}
