/*
 * Holds the client timeouts, in seconds, and builds the default request headers.
 */
package com.zentalia.lpvr.iotlib.okhttp;

import java.util.ArrayList;
import java.util.List;

public class OkHttpDataUtil {
    public static final int ConnectTimeOut = 15;
    public static final int ReadTimeOut = 30;
    public static final int WriteTimeOut = 10;

    /**
     * Returns a new mutable list on each call, so callers can append their own entries; each
     * entry, the first included, is sent as an ordinary header under its name.
     */
    public static List<HttpRequestUtils.Param> getHeaders() {
        List<HttpRequestUtils.Param> headers = new ArrayList<>();
        headers.add(new HttpRequestUtils.Param("http.protocol.allow-circular-redirects", "false"));
        headers.add(new HttpRequestUtils.Param("Accept", "application/json"));
        headers.add(new HttpRequestUtils.Param("Accept-Language", HttpHeaderUtil.makeAcceptLanguage()));
        return headers;
    }
}
