/*
 * Base for AVS requests sent as a multipart form POST with a bearer token. prepareRequest creates
 * fresh request and multipart builders and adds a "metadata" part holding getMetadata's JSON as
 * UTF-8. createCall lets subclasses append parts through addParts, posts the body and creates a
 * Call on ClientUtil's default client. prepareRequest must run first, because createCall uses the
 * builders it sets.
 */
package com.zentalia.lpvr.avslib.connection;

import android.support.annotation.NonNull;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class SendEvent{
    private Request.Builder requestBuilder;
    private MultipartBody.Builder multipartBuilder;

    private Call call;


    protected void prepareRequest(String url, String accessToken) {
        requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Authorization", "Bearer " + accessToken);

        String meta = getMetadata();
        multipartBuilder  = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("metadata", "metadata", RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), meta));
    }

    protected Call createCall() {
        addParts(multipartBuilder);
        requestBuilder.post(multipartBuilder.build());
        return newOkHttpCall();
    }

    protected void addParts(MultipartBody.Builder mBuilder) {
    }

    @NonNull
    protected abstract String getMetadata();



    private Call newOkHttpCall() {
        Request request = requestBuilder.build();
        call = ClientUtil.getInstance().getClient().newCall(request);
        return call;
    }

}
