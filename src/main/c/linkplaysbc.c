// JNI glue of com.zentalia.linkplaysbc.SbcDecoder over Debian's libsbc.
// link: -lsbc
#include <jni.h>
#include <stdlib.h>
#include <sbc/sbc.h>

JNIEXPORT jlong JNICALL Java_com_zentalia_linkplaysbc_SbcDecoder_nativeInit(JNIEnv *env, jclass cls) {
    sbc_t *sbc = calloc(1, sizeof(sbc_t));
    if (sbc != NULL && sbc_init(sbc, 0) < 0) {
        free(sbc);
        sbc = NULL;
    }
    return (jlong) (intptr_t) sbc;
}

/* Decodes one frame; returns the PCM bytes written, or 0 on a bad frame. */
JNIEXPORT jint JNICALL Java_com_zentalia_linkplaysbc_SbcDecoder_nativeDecode(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray frame, jshortArray pcm) {
    sbc_t *sbc = (sbc_t *) (intptr_t) handle;
    jsize inLen = (*env)->GetArrayLength(env, frame);
    jsize outLen = (*env)->GetArrayLength(env, pcm);
    jbyte *in = (*env)->GetByteArrayElements(env, frame, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    size_t written = 0;
    ssize_t used = sbc_decode(sbc, in, inLen, out, (size_t) outLen * 2, &written);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
    return used > 0 ? (jint) written : 0;
}
