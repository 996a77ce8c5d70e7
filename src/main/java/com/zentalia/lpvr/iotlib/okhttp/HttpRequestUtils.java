/*
 * Wraps one OkHttpClient to send GET, POST, PUT and DELETE requests, with optional headers and a
 * body of form fields, a JSON string or a file. Each public method forwards to a private request
 * method. That method has a builder assemble the Request, enqueues it on the client, and on
 * completion turns the Response into an OkHttpResponseItem through parseResponse. Both results and
 * failures are posted through a Handler on the main looper, so ResultCallback methods run on the
 * UI thread while network I/O and body reading happen on OkHttp's threads. getExecute is the only
 * blocking path; it returns its item directly instead of using a callback.
 */
package com.zentalia.lpvr.iotlib.okhttp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zentalia.lpvr.iotlib.iot.utils.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求基类，把网络请求封装，包含get、post、put、delete请求
 */
public class HttpRequestUtils {
    private static final String TAG = "HttpRequestUtils : ";
    /**
     * Used for every String body, in POST and PUT alike; it is a public instance field, so each
     * instance parses its own copy.
     */
    public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Content type for file uploads through put; the file bytes are sent unchanged.
     */
    private final MediaType MEDIA_OBJECT_STREAM
            = MediaType.parse("application/octet-stream");
    /**
     * One client per instance, shared by every request made through it, so its connection pool and
     * dispatcher are reused; subclasses can reach it directly since it is protected.
     */
    protected OkHttpClient mOkHttpClient;
    /**
     * Bound to the main looper rather than the constructing thread's looper, so an instance can be
     * created on any thread and still deliver callbacks on the UI thread.
     */
    private Handler mUIHandler;

    protected HttpRequestUtils() {
        // Timeouts come from OkHttpDataUtil in seconds: 15 to connect, 10 to write the request and
        // 30 to read the response.
        mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(OkHttpDataUtil.ReadTimeOut, TimeUnit.SECONDS)//读取超时
                .writeTimeout(OkHttpDataUtil.WriteTimeOut, TimeUnit.SECONDS)
                .connectTimeout(OkHttpDataUtil.ConnectTimeOut, TimeUnit.SECONDS).build();
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    public void get(String url, ResultCallback callback) {
        getRequest(url, callback);
    }

    /**
     * Blocks the calling thread until the whole body is read, so it must be called off the main
     * thread; any exception thrown while executing, such as a network failure, yields null
     * instead.
     */
    public OkHttpResponseItem getExecute(String url) {
        return getExecuteRequest(url);
    }

    private OkHttpResponseItem getExecuteRequest(String url) {
        OkHttpResponseItem response = null;
        // An invalid URL makes url() throw IllegalArgumentException here, outside the try, so it
        // reaches the caller rather than becoming a null result.
        Request request = (new Request.Builder()).url(url).build();
        if (request != null) {
            Call call = mOkHttpClient.newCall(request);
            try {
                // No headers are added, and the Response is parsed on the caller's thread; an HTTP
                // error status still produces an item, so callers must check its code.
                response = parseResponse(call.execute());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    public void get(List<Param> headers, String url, ResultCallback callback) {
        getRequest(headers, url, callback);
    }

    public void delete(List<Param> headers, String url, ResultCallback callback) {
        delRequest(url, callback, headers);
    }

    public void delete(String url, ResultCallback callback) {
        delRequest(url, callback);
    }

    /**
     * A null parameter list adds no fields, so this still sends a POST with an empty form body.
     */
    public void post(String url, ResultCallback callback) {
        postRequest(url, callback, null);
    }

    public void post(String url, ResultCallback callback, List<Param> params) {
        postRequest(url, callback, params);
    }

    public void post(String url, ResultCallback callback, List<Param> headers, List<Param> params) {
        postRequest(url, callback, headers, params);
    }

    /**
     * The object is serialized to JSON and sent through the String overload as JSON.
     */
    public void post(String url, ResultCallback callback, List<Param> headers, Object body) {
        postRequest(url, callback, headers, GsonUtil.toJson(body));
    }

    /**
     * The file is only read when the request is written, so a missing or unreadable file surfaces
     * as an IOException in onFailure rather than here.
     */
    public void put(String url, ResultCallback callback, List<Param> headers, File file) {
        putRequest(url, callback, headers, file);
    }

    /**
     * The string is sent as UTF-8 JSON, the same way as the String POST path.
     */
    public void put(String url, ResultCallback callback, List<Param> headers, String body) {
        putRequest(url, callback, headers, body);
    }

    public void put(String url, ResultCallback callback, List<Param> headers, List<Param> params) {
        putRequest(url, callback, headers, params);
    }

    /**
     * The request is built on the caller's thread, so builder exceptions such as a malformed URL
     * or a null header key are thrown to the caller and never reach onFailure.
     */
    private void getRequest(List<Param> headers, String url, final ResultCallback callback) {
        final Request request = buildGetRequestHeader(url, headers);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp call is nullponter"));
            return;
        }
        // enqueue runs the call on OkHttp's dispatcher threads, so both methods below run there,
        // and parseResponse reads the body before the result is posted to the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Every status reaches this point as a success, 4xx and 5xx included, and a null
                // item from a failed body read is handed to onSuccess as is.
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    private void getRequest(String url, final ResultCallback callback) {
        final Request request = new Request.Builder()
                .url(url)
                .build();
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * The params go out as an application/x-www-form-urlencoded body with no extra headers.
     */
    private void postRequest(String url, final ResultCallback callback, List<Param> params) {
        Request request = buildPostRequest(url, params);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    private void postRequest(String url, final ResultCallback callback, List<Param> headers, List<Param> params) {
        Request request = buildPostRequest(url, headers, params);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * Receives the JSON string built by the Object overload as well as strings from direct
     * callers; the full body is written to the info log before sending.
     */
    private void postRequest(String url, final ResultCallback callback, List<Param> headers, String body) {
        Log.i(TAG, "body === " + body);
        Request request = buildPostRequest(url, headers, body);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Among the asynchronous paths, only this one prints the stack trace before
                // delivering the failure.
                e.printStackTrace();
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    private void putRequest(String url, final ResultCallback callback, List<Param> headers, File file) {
        Request request = buildPutRequest(url, headers, file);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    private void delRequest(String url, final ResultCallback callback) {
        Request request = new Request.Builder()
                .url(url).delete()
                .build();
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * Same flow as the header-less delete, but the request comes from buildDelRequestHeader so the
     * caller's headers are attached.
     */
    private void delRequest(String url, final ResultCallback callback, List<Param> headers) {
        final Request request = buildDelRequestHeader(url, headers);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    private void putRequest(String url, final ResultCallback callback, List<Param> headers, List<Param> params) {
        Request request = buildPutRequest(url, headers, params);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    private void putRequest(String url, final ResultCallback callback, List<Param> headers, String body) {
        Request request = buildPutRequest(url, headers, body);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * 把结果放到主线程上执行
     */
    private void sendFailCallback(final ResultCallback callback, final Exception e) {
        // The post is queued even when the callback is null; the null check runs later on the main
        // thread, where a null callback simply drops the result.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    private void sendSuccessCallBack(final ResultCallback callback, final Object response) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // The callback is used as a raw ResultCallback, so whatever T a subclass
                    // declares, the argument is an OkHttpResponseItem or null; a subclass whose T
                    // cannot hold it throws ClassCastException here on the main thread.
                    callback.onSuccess(response);
                }
            }
        });
    }

    /**
     * 封装请求头
     *
     * @param url     请求地址
     * @param headers 每一项都是key-value
     */
    private Request buildDelRequestHeader(String url, List<Param> headers) {
        Request.Builder builder = new Request.Builder();
        // addHeader appends rather than replaces, so two Params with the same key produce two
        // header lines; a null or empty list adds none.
        if (headers != null && headers.size() > 0) {
            for (Param param : headers) {
                builder.addHeader(param.key, param.value);
            }
        }
        // delete() with no argument sends a DELETE with an empty body.
        return builder.url(url)
                .delete()
                .build();
    }

    /**
     * 封装请求头
     *
     * @param url     请求地址
     * @param headers 每一项都是key-value
     */
    private Request buildGetRequestHeader(String url, List<Param> headers) {
        Request.Builder builder = new Request.Builder();
        if (headers != null && headers.size() > 0) {
            for (Param param : headers) {
                builder.addHeader(param.key, param.value);
            }
        }
        return builder.url(url)
                .build();
    }

    /**
     * With no params FormBody still builds a zero-length form, so this always yields a POST that
     * has a body.
     */
    private Request buildPostRequest(String url, List<Param> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null && params.size() > 0) {
            for (Param param : params) {
                // Fields are encoded by FormBody and kept in list order, and repeated keys are
                // sent repeatedly.
                builder.add(param.key, param.value);
            }
        }
        FormBody body = builder.build();
        return new Request.Builder()
                .url(url)
                .post(body)
                .build();
    }

    /**
     * Headers go on the request and params into the form body; either list may be null or empty.
     */
    private Request buildPostRequest(String url, List<Param> headers, List<Param> params) {
        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null && headers.size() > 0) {
            for (Param param : headers) {
                requestBuilder.addHeader(param.key, param.value);
            }
        }
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null && params.size() > 0) {
            for (Param param : params) {
                builder.add(param.key, param.value);
            }
        }
        FormBody body = builder.build();
        return requestBuilder.url(url)
                .post(body)
                .build();
    }

    private Request buildPostRequest(String url, List<Param> headers, String body) {
        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null && headers.size() > 0) {
            for (Param param : headers) {
                requestBuilder.addHeader(param.key, param.value);
            }
        }
        // The body is JSON, sent as such whether or not the caller passes a Content-Type header. The
        // string is encoded as UTF-8.
        RequestBody requestBody = RequestBody.create(JSON, body);
        return requestBuilder.url(url)
                .post(requestBody)
                .build();
    }

    /**
     * Same as the form POST builder but with the PUT method.
     */
    private Request buildPutRequest(String url, List<Param> headers, List<Param> params) {
        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null && headers.size() > 0) {
            for (Param param : headers) {
                requestBuilder.addHeader(param.key, param.value);
            }
        }
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null && params.size() > 0) {
            for (Param param : params) {
                builder.add(param.key, param.value);
            }
        }
        FormBody body = builder.build();
        return requestBuilder.url(url)
                .put(body)
                .build();
    }

    private Request buildPutRequest(String url, List<Param> headers, File file) {
        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null && headers.size() > 0) {
            for (Param param : headers) {
                requestBuilder.addHeader(param.key, param.value);
            }
        }
        // Content length is taken from the file size, and the bytes are streamed from disk when
        // the request is written.
        RequestBody requestBody = RequestBody.create(MEDIA_OBJECT_STREAM, file);
        return requestBuilder.url(url)
                .put(requestBody)
                .build();
    }

    private Request buildPutRequest(String url, List<Param> headers, String body) {
        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null && headers.size() > 0) {
            for (Param param : headers) {
                requestBuilder.addHeader(param.key, param.value);
            }
        }
        // Same JSON encoding as the String POST builder; a null string throws here on the caller's
        // thread.
        RequestBody requestBody = RequestBody.create(JSON, body);
        return requestBuilder.url(url)
                .put(requestBody)
                .build();
    }

    /**
     * Hands back an item even for HTTP error statuses. The return inside finally also discards any
     * exception thrown in the try block. When reading the body fails with IOException, it hands
     * back null, which the callers take as a failure.
     */
    private OkHttpResponseItem parseResponse(Response response) {
        if (response == null) return null;
        OkHttpResponseItem responseItem = new OkHttpResponseItem();
        try {
            // bytes() reads the whole body into memory and closes it, so the Response needs no
            // separate close; the raw bytes are kept alongside their decoded text.
            responseItem.bytes = response.body().bytes();
            // Decoded with the platform default charset, not with any charset named in the
            // Content-Type header.
            responseItem.body = new String(responseItem.bytes);
            responseItem.headers = response.headers();
            responseItem.code = response.code();
        } catch (IOException e) {
            e.printStackTrace();
            responseItem = null;
        } finally {
            return responseItem;
        }
    }

    /**
     * Both methods are called on the main thread, one of them once per asynchronous request,
     * unless building the request throws first.
     */
    public static abstract class ResultCallback<T> {
        public abstract void onFailure(final Exception e);

        public abstract void onSuccess(T response);
    }

    /**
     * Key-value pair used both as a header and as a form field; its fields are package-private,
     * and the no-arg constructor leaves both null.
     */
    public static class Param {
        String key;
        String value;

        public Param() {
        }

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
