/*
 * Test helpers: a loopback HttpServer that sends every path to one handler, a URL builder for it,
 * a response writer, and a wait loop that drives Robolectric's main looper.
 */
package com.dorrevik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A local HTTP server for the tests, and a main-looper wait. */
public final class TestHttp {
    private TestHttp() {
    }

    public static HttpServer serve(int port, HttpHandler handler) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // Reads the bound port, so the URL is right for servers started on port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends body with status; a length of 0 sends it chunked, without Content-Length. */
    public static void respond(HttpExchange exchange, int status, byte[] body, long length) throws IOException {
        // A length of -1 sends no body at all, as the HEAD answers use.
        exchange.sendResponseHeaders(status, length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), "UTF-8");
    }

    /** Runs the main looper until the condition holds; false at the deadline. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall time and is checked only after the condition fails, so a condition
        // that already holds returns true at once.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Idles the main looper for 50 ms of its own clock to run posted tasks, then sleeps 10
            // ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }
}
