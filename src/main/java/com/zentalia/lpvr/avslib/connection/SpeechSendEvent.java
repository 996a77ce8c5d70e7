/*
 * Adds the recording as an "audio" form part named speech.wav after the metadata part; subclasses
 * supply both the metadata and the audio body.
 */
package com.zentalia.lpvr.avslib.connection;

import android.support.annotation.NonNull;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class SpeechSendEvent extends SendEvent {
    @Override
    protected void addParts(MultipartBody.Builder mBuilder) {
        mBuilder.addFormDataPart("audio", "speech.wav",
                getAudioBody());
    }

    @Override
    @NonNull
    protected abstract String getMetadata();

    @NonNull
    protected abstract RequestBody getAudioBody();
}
