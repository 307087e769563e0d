// Stand-in for the ad SDK's network library (not served anywhere), written from the callers.
package com.bytedance.sdk.adnet.core;

import com.bytedance.sdk.adnet.face.IHttpStack;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Default stack over HttpURLConnection.
 */
public class h implements IHttpStack {

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        e retryPolicy = request.getRetryPolicy();
        int timeoutMs = retryPolicy != null ? retryPolicy.getTimeoutMs() : e.DEFAULT_TIMEOUT_MS;
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestMethod(methodName(request.getMethod()));
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }

        int statusCode;
        try {
            statusCode = connection.getResponseCode();
        } catch (IOException ex) {
            connection.disconnect();
            throw ex;
        }
        if (statusCode == -1) {
            connection.disconnect();
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }

        // Header names match ignoring case; repeated headers are joined with ", ".
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() != null && field.getValue() != null) {
                StringBuilder value = new StringBuilder();
                for (String part : field.getValue()) {
                    if (value.length() > 0) {
                        value.append(", ");
                    }
                    value.append(part);
                }
                headers.put(field.getKey(), value.toString());
            }
        }
        long contentLength = connection.getContentLengthLong();

        if (!hasBody(request.getMethod(), statusCode)) {
            connection.disconnect();
            return new HttpResponse(statusCode, headers, contentLength, null);
        }
        InputStream stream = statusCode >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
        if (stream == null) {
            connection.disconnect();
            return new HttpResponse(statusCode, headers, contentLength, null);
        }
        return new HttpResponse(statusCode, headers, contentLength,
                new ConnectionInputStream(stream, connection));
    }

    private static boolean hasBody(int method, int statusCode) {
        return method != Request.Method.HEAD
                && !(statusCode >= 100 && statusCode < 200)
                && statusCode != HttpURLConnection.HTTP_NO_CONTENT
                && statusCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    private static String methodName(int method) throws ProtocolException {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.HEAD:
                return "HEAD";
            default:
                throw new ProtocolException("Unknown method type: " + method);
        }
    }

    /**
     * Disconnects the connection when the body is closed.
     */
    private static class ConnectionInputStream extends FilterInputStream {

        private final HttpURLConnection connection;

        ConnectionInputStream(InputStream in, HttpURLConnection connection) {
            super(in);
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                connection.disconnect();
            }
        }
    }
}
