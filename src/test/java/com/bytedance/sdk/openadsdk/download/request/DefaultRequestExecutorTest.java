/*
 * Checks that DefaultRequestExecutor turns RequestParams into a request on the network library's
 * stack and returns status, headers and body. A fresh loopback server per test echoes the X-Test
 * request header back as X-Echo, so a response proves the headers were sent. HttpStackFactory can
 * swap in another stack, and stop clears it so later tests use the real one.
 */
package com.bytedance.sdk.openadsdk.download.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bytedance.sdk.adnet.core.HttpResponse;
import com.bytedance.sdk.openadsdk.network.HttpStackFactory;
import com.dorrevik.TestHttp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.util.Collections;

/** The request executor over the network library's stack. */
public class DefaultRequestExecutorTest {
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = TestHttp.serve(0, exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Echoing X-Test back shows that params.headers reached the server.
            exchange.getResponseHeaders().set("X-Echo", exchange.getRequestHeaders().getFirst("X-Test"));
            byte[] body = "hello".getBytes();
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // For HEAD, a length of -1 tells HttpServer to send no body at all.
            TestHttp.respond(exchange, 200, head ? new byte[0] : body, head ? -1 : body.length);
        });
    }

    @After
    public void stop() {
        server.stop(0);
        HttpStackFactory.setHttpStack(null);
    }

    private RequestParams params(String path, int method, long timeout) {
        RequestParams params = new RequestParams();
        params.url = TestHttp.url(server, path);
        params.method = method;
        // A timeout of -1 is used where no timeout should trip; 300 is used only against /slow.
        params.timeout = timeout;
        params.headers = Collections.singletonMap("X-Test", "42");
        return params;
    }

    @Test
    public void performsGetAndHead() throws Exception {
        NetworkResponse get = new DefaultRequestExecutor().execute(params("/file", 0, -1));
        assertEquals(200, get.getStatusCode());
        assertEquals("42", get.getHeaders().get("X-Echo"));
        assertEquals("hello", TestHttp.read(get.getBody()));

        NetworkResponse head = new DefaultRequestExecutor().execute(params("/file", 4, -1));
        assertEquals(200, head.getStatusCode());
        assertEquals("42", head.getHeaders().get("X-Echo"));
        // With no body on the wire, the response body is null rather than an empty stream.
        assertNull(head.getBody());
    }

    @Test(expected = SocketTimeoutException.class)
    public void appliesTimeout() throws Exception {
        // 300 ms against the server's 1500 ms sleep, so the read times out.
        new DefaultRequestExecutor().execute(params("/slow", 0, 300));
    }

    @Test
    public void usesFactoryStackWhenGiven() throws Exception {
        HttpResponse canned = new HttpResponse(204, Collections.emptyMap(), 0, new ByteArrayInputStream(new byte[0]));
        // The injected stack answers without touching the server.
        HttpStackFactory.setHttpStack((request, headers) -> canned);
        NetworkResponse response = new DefaultRequestExecutor().execute(params("/file", 0, -1));
        assertEquals(204, response.getStatusCode());
        // The body is the stack's own stream, passed through as the same object.
        assertSame(canned.getContent(), response.getBody());
    }
}
