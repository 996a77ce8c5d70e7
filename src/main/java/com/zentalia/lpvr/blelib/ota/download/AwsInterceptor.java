package com.zentalia.lpvr.blelib.ota.download;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import okio.Buffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A simple Interceptor for signing OkHttp requests with AWS SigV4.
 *
 */
public class AwsInterceptor implements Interceptor {
    @NonNull private final AWS4Signer signer;
    @NonNull private final AWSCredentialsProvider credentialsProvider;
    @NonNull private final String serviceName;

    /**
     * Construct an AwsInterceptor that signs requests for the specified service in the
     * specified region with the credentials provided by the supplied credentials provider.
     */
    public AwsInterceptor(@NonNull AWSCredentialsProvider credentialsProvider,
            @NonNull String serviceName, @NonNull String region) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;

        signer = new AWS4Signer();
        signer.setServiceName(serviceName);
        signer.setRegionName(region);
    }

    @Override
    public Response intercept(@NonNull final Chain chain) throws IOException {
        return chain.proceed(signRequest(chain.request()));
    }

    /**
     * Modifies the original request to include SigV4-specific headers and query parameters.
     *
     * @param original Unsigned OkHttp request
     * @return SigV4 signed OkHttp request
     */
    @NonNull private Request signRequest(@NonNull final Request original) throws IOException {
        final Request.Builder builder = original.newBuilder();
        final DefaultRequest<?> defaultRequest = new DefaultRequest<>(serviceName);

        final HttpUrl url = resolveEndpoint(builder, defaultRequest, original.url());
        addQueryParameters(defaultRequest, url);

        applyHttpMethod(defaultRequest, original.method());
        writeContent(defaultRequest, original.body());

        signer.sign(defaultRequest, credentialsProvider.getCredentials());
        copyHeaders(builder, defaultRequest.getHeaders());

        return builder.build();
    }

    /**
     * Sets the supplied URL, with a trailing slash, as the endpoint of the AWS SDK request.
     *
     * @param builder OkHttp request builder (mutable)
     * @param defaultRequest AWS SDK request (mutable)
     * @param url OkHttp raw HTTP URL model (immutable)
     * @return Updated OkHttp HTTP URL model (immutable)
     */
    @NonNull private HttpUrl resolveEndpoint(@NonNull final Request.Builder builder,
            @NonNull final DefaultRequest defaultRequest, @NonNull final HttpUrl url) {
        final HttpUrl newUrl = addTrailingSlash(builder, url);
        defaultRequest.setEndpoint(newUrl.uri());
        return newUrl;
    }

    /**
     * Copies query parameters from the supplied URL to the supplied AWS SDK request.
     *
     * @param defaultRequest AWS SDK request (mutable)
     * @param url OkHttp raw HTTP URL model (immutable)
     */
    private void addQueryParameters(@NonNull final DefaultRequest defaultRequest,
            @NonNull final HttpUrl url) {
        for (String name : url.queryParameterNames()) {
            defaultRequest.addParameter(name, url.queryParameter(name));
        }
    }

    /**
     * Copies the supplied HTTP/1.1 method name to the supplied AWS SDK request.
     *
     * @param defaultRequest AWS SDK request (mutable)
     * @param method HTTP/1.1 method name
     */
    private void applyHttpMethod(@NonNull final DefaultRequest defaultRequest,
            @NonNull final String method) {
        defaultRequest.setHttpMethod(HttpMethodName.valueOf(method));
    }

    /**
     * Copies OkHttp request body as a stream to the supplied AWS SDK request.
     *
     * @param defaultRequest AWS SDK request (mutable)
     * @param body OkHttp request body to be copied into a byte stream
     */
    private void writeContent(@NonNull final DefaultRequest defaultRequest,
                              @Nullable final RequestBody body) throws IOException {
        if (body != null) {
            final Buffer buffer = new Buffer();
            body.writeTo(buffer);
            defaultRequest.setContent(new ByteArrayInputStream(buffer.readByteArray()));
            defaultRequest.addHeader("Content-Length", String.valueOf(body.contentLength()));
            buffer.close();
        }
    }

    /**
     * Copies or overwrites headers in the OkHttp request builder with those set by the AWS-SDK
     * signer.
     *
     * @param builder OkHttp request builder (mutable)
     * @param signedHeaders New set of headers with authorization and other SigV4 headers set
     */
    private void copyHeaders(@NonNull final Request.Builder builder,
            @NonNull final Map<String, String> signedHeaders) {
        for (Map.Entry<String, String> entry : signedHeaders.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Adds a trailing slash to the OkHttp HTTP URL model, if one isn't present already.
     *
     * @param builder OkHttp request builder (mutable)
     * @param url OkHttp raw HTTP URL model (immutable)
     * @return Updated immutable OkHttp raw HTTP URL (URLs are immutable)
     */
    @NonNull private HttpUrl addTrailingSlash(@NonNull final Request.Builder builder,
            @NonNull final HttpUrl url) {
        final String lastSegment = url.pathSegments().get(url.pathSize() - 1);
        final HttpUrl newUrl = (lastSegment.isEmpty())
                ? url
                : url.newBuilder()
                .addPathSegment("")
                .build();
        builder.url(newUrl);
        return newUrl;
    }
}
