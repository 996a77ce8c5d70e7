package com.zentalia.lpvr.avslib.requestbody;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The "audio" part of a Recognize: raw 16 kHz 16-bit mono PCM that the subclass writes while
 * capture runs. Its length is unknown, so the upload is streamed.
 */
public abstract class DataRequestBody extends RequestBody {

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }
}
