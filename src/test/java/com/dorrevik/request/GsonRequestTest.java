/*
 * Tests GsonRequest sent through RequestManager's queue against a local server. The server logs
 * what it received into seen and answers with the body produced by
 * DatabaseUtil.encryptBody(answer). send() builds the request with listeners that store either the
 * parsed map or the error, then waits until one of them has fired. The tests decrypt the logged
 * query or body. They check that GET folds the URL query and params into one encrypted data
 * parameter, that POST moves them into the body, and that an answer that won't parse reaches the
 * error listener.
 */
package com.dorrevik.request;

import static com.dorrevik.TestHttp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorrevik.TestHttp;
import com.dorrevik.db.DatabaseUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Encrypted JSON requests through RequestManager's queue. */
@RunWith(RobolectricTestRunner.class)
public class GsonRequestTest {
    private HttpServer server;
    /** What the server saw: method, path, query, SDK_VERSION header and body. */
    private final Map<String, String> seen = new HashMap<>();
    /**
     * This is a field so that malformedAnswerReachesErrorListener can replace it before calling
     * send().
     */
    private String answer = DatabaseUtil.encryptBody("{\"msgCode\":2000}");

    @After
    public void stop() {
        server.stop(0);
    }

    /** Sends the request and gives the parsed answer, or the error. */
    private Object send(int method, String path, Map<String, String> params) throws Exception {
        // Each call starts a new server, and stop() stops only the last one, so each test calls
        // send() once.
        server = TestHttp.serve(0, exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("path", exchange.getRequestURI().getPath());
            seen.put("query", exchange.getRequestURI().getRawQuery());
            seen.put("header", exchange.getRequestHeaders().getFirst("SDK_VERSION"));
            seen.put("body", TestHttp.read(exchange.getRequestBody()));
            // The length passed is the UTF-8 byte count, not the character count of answer.
            byte[] body = answer.getBytes("UTF-8");
            TestHttp.respond(exchange, 200, body, body.length);
        });
        // A one-slot array lets both listener lambdas write the result. assertTrue fails when
        // until gives false, so a request that never calls back fails the test.
        Object[] result = new Object[1];
        RequestManager.startRequest(RuntimeEnvironment.getApplication(), new GsonRequest<Map<String, Object>>(
                method, TestHttp.url(server, path), response -> result[0] = response,
                error -> result[0] = error, params, Map.class));
        assertTrue(until(() -> result[0] != null, 10000));
        return result[0];
    }

    private static String decryptedData(String encoded) {
        // The "?" prefix makes Uri.parse read the string as a query, so getQueryParameter
        // URL-decodes the data value. The POST body is read the same way, which means it must also
        // be in the form data=... .
        return DatabaseUtil.decryptBody(Uri.parse("?" + encoded).getQueryParameter("data"));
    }

    @Test
    public void getEncryptsQueryIntoOneDataParameter() throws Exception {
        Object answer = send(Request.Method.GET, "/check?a=1", Collections.singletonMap("b", "2"));

        // Gson reads numbers into an untyped Map as Double, so msgCode 2000 arrives as 2000.0.
        assertEquals(2000.0, ((Map<?, ?>) answer).get("msgCode"));
        assertEquals("GET", seen.get("method"));
        assertTrue(seen.get("query").startsWith("data="));
        // The URL's own query "a=1" comes first, followed by the params as "b=2".
        assertEquals("a=1&b=2", decryptedData(seen.get("query")));
        assertEquals("1200", seen.get("header"));
    }

    @Test
    public void postMovesUrlQueryAndParamsIntoEncryptedBody() throws Exception {
        send(Request.Method.POST, "/update?a=1", new HashMap<>(Collections.singletonMap("b", "2")));

        assertEquals("POST", seen.get("method"));
        assertEquals("/update", seen.get("path"));
        // getRawQuery gives null when the URL has no query, so "?a=1" must have been removed from
        // the POST URL.
        assertEquals(null, seen.get("query"));
        String data = decryptedData(seen.get("body"));
        // Each pair is expected to be followed by '&', and the order is not fixed. The decrypted
        // text is the failure message.
        assertTrue(data, data.contains("a=1&") && data.contains("b=2&"));
        assertEquals("1200", seen.get("header"));
    }

    @Test
    public void malformedAnswerReachesErrorListener() throws Exception {
        // The answer is truncated JSON that decrypts fine but can't be parsed, and null params are
        // passed.
        answer = DatabaseUtil.encryptBody("{\"msgCode\":");
        assertTrue(send(Request.Method.POST, "/update", null) instanceof ParseError);
    }
}
