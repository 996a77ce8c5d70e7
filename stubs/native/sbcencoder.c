// Stand-in helper: the SBC encoder of the speaker stand-in (com.selnevex.stub.Speaker), over
// Debian's libsbc, so that an SBC speaker streams what a real one would.
// link: -lsbc
#include <jni.h>
#include <stdlib.h>
#include <sbc/sbc.h>

/* Encodes 16 kHz mono 16-bit little-endian PCM into 64-byte SBC frames (16 blocks, 8 subbands,
   bitpool 28); a last part shorter than one frame's 128 samples is left out. */
JNIEXPORT jbyteArray JNICALL Java_com_selnevex_stub_Speaker_sbcEncode(JNIEnv *env, jclass cls, jbyteArray pcm) {
    sbc_t sbc;
    sbc_init(&sbc, 0);
    sbc.frequency = SBC_FREQ_16000;
    sbc.mode = SBC_MODE_MONO;
    sbc.subbands = SBC_SB_8;
    sbc.blocks = SBC_BLK_16;
    sbc.bitpool = 28;
    sbc.allocation = SBC_AM_LOUDNESS;
    sbc.endian = SBC_LE;
    size_t in = sbc_get_codesize(&sbc), out = sbc_get_frame_length(&sbc);
    jsize frames = (*env)->GetArrayLength(env, pcm) / in;
    jbyte *src = (*env)->GetByteArrayElements(env, pcm, NULL);
    jbyte *dst = malloc(frames * out + 1);
    ssize_t written = 0;
    for (jsize i = 0; i < frames; i++) {
        sbc_encode(&sbc, src + i * in, in, dst + i * out, out, &written);
    }
    jbyteArray result = (*env)->NewByteArray(env, frames * out);
    (*env)->SetByteArrayRegion(env, result, 0, frames * out, dst);
    free(dst);
    (*env)->ReleaseByteArrayElements(env, pcm, src, JNI_ABORT);
    sbc_finish(&sbc);
    return result;
}
