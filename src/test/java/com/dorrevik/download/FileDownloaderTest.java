/*
 * Tests FileDownloader against a local HTTP server from TestHttp, bound to port 0. The server's
 * handler picks its answer by path: a redirect to /file, a redirect with no Location, a 404, a
 * whole 200 that ignores Range, a 200 sent with length 0, and otherwise a 206 holding the bytes
 * from the offset in an open-ended Range header. Each test starts the server, prepares a temp file
 * that is either half written or deleted, and calls download(), which turns the listener callbacks
 * into an "ok" or "error N" string. The handler logs every Range header into ranges, so a test can
 * check how many requests were made and with which offset.
 */
package com.dorrevik.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrevik.TestHttp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Background download with resume, redirects and error codes. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Byte i holds (byte) i, so the pattern repeats every 256 bytes. Data written at the wrong
     * offset then fails assertArrayEquals: for example, byte 1000 must be (byte) 1000, which is
     * 232 unsigned.
     */
    private static final byte[] CONTENT = new byte[5000];

    static {
        for (int i = 0; i < CONTENT.length; i++) {
            CONTENT[i] = (byte) i;
        }
    }

    private HttpServer server;
    /**
     * Holds one entry per request, each followed by ';'. A request without a Range header adds
     * "null;", because StringBuilder appends a null String as "null".
     */
    private final StringBuilder ranges = new StringBuilder();

    /**
     * server stays null in namesFilesFromUrlOrName, which never calls serve(), so the check is
     * needed before stopping.
     */
    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve() throws Exception {
        server = TestHttp.serve(0, exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            // The header is logged before the path switch, so redirects and error answers also
            // show up in ranges.
            ranges.append(range).append(';');
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "/file");
                TestHttp.respond(exchange, 302, new byte[0], -1);
            } else if (path.equals("/missing")) {
                TestHttp.respond(exchange, 404, new byte[0], -1);
            } else if (path.equals("/nowhere")) {
                // This 302 has no Location header; reportsBadStatusAndEmptyRedirect expects it to
                // end in error 2.
                TestHttp.respond(exchange, 302, new byte[0], -1);
            } else if (path.equals("/norange")) {
                // This path ignores any Range and resends the whole content with 200, so the
                // downloader must overwrite the partial file rather than append to it.
                TestHttp.respond(exchange, 200, CONTENT, CONTENT.length);
            } else if (path.equals("/chunked")) {
                // Passed as the length for the /chunked path, which answerWithoutLengthCompletes
                // uses as the answer that has no known length.
                TestHttp.respond(exchange, 200, CONTENT, 0);
            } else if (range != null) {
                // Strips the six characters "bytes=" and the trailing '-': "bytes=1000-" becomes
                // 1000. Only the open-ended form "bytes=N-" is understood here.
                int start = Integer.parseInt(range.substring(6, range.length() - 1));
                byte[] rest = Arrays.copyOfRange(CONTENT, start, CONTENT.length);
                // For a start of 1000, this sends the remaining 4000 bytes with status 206.
                TestHttp.respond(exchange, 206, rest, rest.length);
            } else {
                TestHttp.respond(exchange, 200, CONTENT, CONTENT.length);
            }
        });
    }

    /** Downloads url to file; the outcome is "ok" or "error N". */
    private String download(String path, File file) throws Exception {
        DownloadFile downloadFile = new DownloadFile();
        downloadFile.downloadUrl = TestHttp.url(server, path);
        downloadFile.savePath = file.getAbsolutePath();
        // Bridges the listener's callback thread to the test thread. Whichever of success or error
        // completes it first sets the outcome, and later complete calls have no effect.
        CompletableFuture<String> outcome = new CompletableFuture<>();
        FileDownloader.getInstance().startDownload(downloadFile, new IDownloadListener() {
            // Progress is not checked by these tests.
            @Override
            public void onProgressUpdate(long currentSize, long totalSize) {
            }

            @Override
            public void onDonwloadSuccess(String filePath) {
                outcome.complete("ok");
            }

            @Override
            public void onDownloadError(int errorCode) {
                outcome.complete("error " + errorCode);
            }
        });
        // Throws TimeoutException if neither callback fires within 10 seconds, so a stuck download
        // fails the test instead of hanging it.
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void resumesPartialFileWithRange() throws Exception {
        serve();
        File file = File.createTempFile("partial", ".bin");
        // Pre-writes the first 1000 bytes so the file looks like an interrupted download.
        Files.write(file.toPath(), Arrays.copyOf(CONTENT, 1000));

        assertEquals("ok", download("/file", file));
        // Exactly one request must be made, and its Range must start at the existing file length
        // of 1000. A second request or a missing header would change this string.
        assertEquals("bytes=1000-;", ranges.toString());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wholeAnswerReplacesPartialFile() throws Exception {
        serve();
        File file = File.createTempFile("norange", ".bin");
        Files.write(file.toPath(), Arrays.copyOf(CONTENT, 1000));

        assertEquals("ok", download("/norange", file));
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void answerWithoutLengthCompletes() throws Exception {
        serve();
        File file = File.createTempFile("chunked", ".bin");
        // The file is created and then deleted, so there is no partial data to resume from.
        file.delete();

        assertEquals("ok", download("/chunked", file));
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void followsRedirect() throws Exception {
        serve();
        File file = File.createTempFile("moved", ".bin");
        file.delete();

        // /moved answers 302 with Location /file, and /file without a Range returns the whole 200,
        // so the content only matches if the redirect was followed.
        assertEquals("ok", download("/moved", file));
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void reportsBadStatusAndEmptyRedirect() throws Exception {
        serve();
        File file = File.createTempFile("failed", ".bin");
        file.delete();

        // The 404 is expected as error 3 and the redirect without Location as error 2, both
        // reusing the same deleted file.
        assertEquals("error 3", download("/missing", file));
        assertEquals("error 2", download("/nowhere", file));
    }

    @Test
    public void namesFilesFromUrlOrName() {
        FileDownloader downloader = FileDownloader.getInstance();
        // The query "?x=1" is dropped, and the name is taken from the last path segment.
        assertTrue(downloader.getDownloadFilePath("http://h/a/app.apk?x=1").endsWith("/dorrevik/download/app.apk"));
        // The path "/a" ends without a file name, and the expected "b.apk" is the text after the
        // last '/' in the whole URL, which here falls in the query.
        assertTrue(downloader.getDownloadFilePath("http://h/a?x=/b.apk").endsWith("/dorrevik/download/b.apk"));
        assertTrue(downloader.getDownloadFilePathWithName("game.apk").endsWith("/dorrevik/download/game.apk"));
        // With a null name, the file name is expected to be made only of digits.
        assertTrue(new File(downloader.getDownloadFilePathWithName(null)).getName().matches("\\d+"));
    }
}
