// JNI glue of com.zentalia.mp3decode.MP3Decoder over Debian's libmad: MP3 bytes in through
// nativeWriteBuffer, 16-bit PCM out through nativeDecodeBytes (channels interleaved). The Java
// class has no handle, so there is one decoder per process.
// link: -lmad
#include <jni.h>
#include <mad.h>
#include <stdlib.h>
#include <string.h>

static struct mad_stream stream;
static struct mad_frame frame;
static struct mad_synth synth;
static unsigned char *input;
static size_t inputLen, inputCap;
static int pcmPos, pcmLen; /* samples of the last synthesized frame not yet handed out */

static void release(void) {
    mad_synth_finish(&synth);
    mad_frame_finish(&frame);
    mad_stream_finish(&stream);
    free(input);
    input = NULL;
    inputLen = inputCap = 0;
    pcmPos = pcmLen = 0;
}

static short toShort(mad_fixed_t sample) {
    sample += 1L << (MAD_F_FRACBITS - 16);
    if (sample >= MAD_F_ONE) sample = MAD_F_ONE - 1;
    if (sample < -MAD_F_ONE) sample = -MAD_F_ONE;
    return (short) (sample >> (MAD_F_FRACBITS + 1 - 16));
}

JNIEXPORT jboolean JNICALL Java_com_zentalia_mp3decode_MP3Decoder_nativeInitDecoder(JNIEnv *env, jobject obj) {
    mad_stream_init(&stream);
    mad_frame_init(&frame);
    mad_synth_init(&synth);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zentalia_mp3decode_MP3Decoder_nativeReset(JNIEnv *env, jobject obj) {
    release();
    return Java_com_zentalia_mp3decode_MP3Decoder_nativeInitDecoder(env, obj);
}

/* Appends MP3 bytes after what the decoder has not used yet; returns the bytes taken. */
JNIEXPORT jint JNICALL Java_com_zentalia_mp3decode_MP3Decoder_nativeWriteBuffer(JNIEnv *env, jobject obj, jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    if (stream.buffer != NULL && stream.next_frame != NULL) {
        size_t used = stream.next_frame - input;
        memmove(input, input + used, inputLen - used);
        inputLen -= used;
    }
    if (inputLen + len + MAD_BUFFER_GUARD > inputCap) {
        inputCap = (inputLen + len + MAD_BUFFER_GUARD) * 2;
        input = realloc(input, inputCap);
    }
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) input + inputLen);
    inputLen += len;
    mad_stream_buffer(&stream, input, inputLen);
    return len;
}

/* Fills sample with decoded PCM; returns the shorts written, 0 when more MP3 bytes are needed. */
JNIEXPORT jint JNICALL Java_com_zentalia_mp3decode_MP3Decoder_nativeDecodeBytes(JNIEnv *env, jobject obj, jshortArray sample) {
    jsize capacity = (*env)->GetArrayLength(env, sample);
    jshort *out = (*env)->GetShortArrayElements(env, sample, NULL);
    int written = 0;
    while (written < capacity) {
        if (pcmPos < pcmLen) {
            int channels = synth.pcm.channels;
            while (pcmPos < pcmLen && written + channels <= capacity) {
                for (int c = 0; c < channels; c++) out[written++] = toShort(synth.pcm.samples[c][pcmPos]);
                pcmPos++;
            }
            if (pcmPos < pcmLen) break;
            continue;
        }
        if (stream.buffer == NULL) break;
        if (mad_frame_decode(&frame, &stream) != 0) {
            if (MAD_RECOVERABLE(stream.error)) continue;
            break; /* MAD_ERROR_BUFLEN: needs more input */
        }
        mad_synth_frame(&synth, &frame);
        pcmPos = 0;
        pcmLen = synth.pcm.length;
    }
    (*env)->ReleaseShortArrayElements(env, sample, out, 0);
    return written;
}
