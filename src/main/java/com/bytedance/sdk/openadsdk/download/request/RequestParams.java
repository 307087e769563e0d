/*
 * Mutable request description, filled in field by field; the defaults are GET, both timeouts unset
 * and headers null.
 */
package com.bytedance.sdk.openadsdk.download.request;

import java.util.Map;

/**
 * What to send: url, method (0: GET, 4: HEAD), timeouts in ms (-1 when unset) and headers.
 */
public class RequestParams {

    public String url;
    public int method = 0;
    public long timeout = -1;
    public long secondaryTimeout = -1;
    public Map<String, String> headers;
}
