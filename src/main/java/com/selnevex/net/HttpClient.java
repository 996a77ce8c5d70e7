/*
 * Sends POST requests through one shared OkHttpClient. The public String overload wraps the text
 * in a RequestBody and hands it to the package-level overload. That overload copies the headers
 * onto the request, enqueues it, and turns OkHttp's two outcomes into the app's Callback. Both
 * callbacks run on OkHttp's dispatcher thread, not on the caller's thread.
 */
package com.selnevex.net;

import com.selnevex.http.HttpResponse;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts over OkHttp without blocking the caller. A 2xx answer reaches onSuccess as an
 * HttpResponse; any other status or an I/O error reaches onFailure.
 */
public class HttpClient {
    private static final OkHttpClient client = new OkHttpClient();

    public static class HttpHeader {
        public final String name;
        public final String value;

        public HttpHeader(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public abstract static class Callback {
        public abstract void onSuccess(Object obj);

        public abstract void onFailure(Exception exception);
    }

    public static void post(String url, Callback callback, List<HttpHeader> headers, String body) {
        // A null media type gives the body no Content-Type of its own, so a caller that needs one
        // passes it among the headers.
        post(url, callback, headers, RequestBody.create(null, body));
    }

    static void post(String url, final Callback callback, List<HttpHeader> headers, RequestBody body) {
        Request.Builder builder = new Request.Builder().url(url).post(body);
        for (HttpHeader header : headers) {
            // header() replaces an earlier value of the same name, so when a name repeats in the
            // list the last one wins.
            builder.header(header.name, header.value);
        }
        client.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                HttpResponse result = new HttpResponse();
                result.statusCode = response.code();
                result.headers = response.headers();
                // The body is read in full even for an error status, so the failure message can
                // carry the server's text.
                result.body = response.body().string();
                if (response.isSuccessful()) {
                    callback.onSuccess(result);
                } else {
                    // For example, a 404 with body "not found" reaches onFailure as "HTTP 404: not
                    // found".
                    callback.onFailure(new IOException("HTTP " + result.statusCode + ": " + result.body));
                }
            }
        });
    }
}
