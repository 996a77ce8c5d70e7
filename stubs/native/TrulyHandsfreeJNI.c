// Stand-in for the TrulyHandsfree wake-word engine (libTrulyHandsfreeJNI.so, a vendor library that
// can't be had): it exports only the natives of com.veldenia.TrulyHandsfreeSDK.Console that the
// app runs (job 6: recogPipeInit, recogPipePipe, recogPipeClose; JNI binds the others only when
// called, and nothing calls them). Instead of spotting the word it spots a loud burst after
// silence in the 16-bit mono audio it is fed: at least one second below QUIET, then LOUD_MS of
// audio above LOUD is a detection (2). Init opens the acoustic model Console extracts, which
// ships as a placeholder, and fails (0) without it.
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MODEL "amazon_alexa_1062_en_US_sfs14_delivery01_am.raw"
#define QUIET 500   /* RMS below this is silence */
#define LOUD 10000  /* RMS above this is loud; speech stays below */
#define LOUD_MS 30

struct spotter {
    long quiet; /* samples of silence seen since the last sound */
    long loud;  /* samples of the loud burst so far */
};

JNIEXPORT jlong JNICALL Java_com_veldenia_TrulyHandsfreeSDK_Console_recogPipeInit(JNIEnv *env, jobject self, jstring appDir) {
    const char *dir = (*env)->GetStringUTFChars(env, appDir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s%s", dir, MODEL);
    (*env)->ReleaseStringUTFChars(env, appDir, dir);
    FILE *model = fopen(path, "rb");
    if (model == NULL) {
        return 0;
    }
    fclose(model);
    return (jlong) (intptr_t) calloc(1, sizeof(struct spotter));
}

// pos is the sample rate (Console passes recorder.sampleRate). Returns 2 on a detection, else 1.
JNIEXPORT jlong JNICALL Java_com_veldenia_TrulyHandsfreeSDK_Console_recogPipePipe(JNIEnv *env, jobject self, jlong handle,
        jobject buffer, jlong pos, jstring appDir) {
    struct spotter *s = (struct spotter *) (intptr_t) handle;
    const short *pcm = buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
    long n = pcm == NULL ? 0 : (long) (*env)->GetDirectBufferCapacity(env, buffer) / 2;
    if (n == 0) {
        return 1;
    }
    long long energy = 0;
    for (long i = 0; i < n; i++) {
        energy += (long long) pcm[i] * pcm[i];
    }
    energy /= n;
    if (energy < (long long) QUIET * QUIET) {
        s->quiet += n;
        s->loud = 0;
    } else if (energy > (long long) LOUD * LOUD && s->quiet >= pos) {
        s->loud += n;
        if (s->loud >= pos * LOUD_MS / 1000) {
            s->quiet = s->loud = 0;
            return 2;
        }
    } else {
        s->quiet = s->loud = 0;
    }
    return 1;
}

JNIEXPORT void JNICALL Java_com_veldenia_TrulyHandsfreeSDK_Console_recogPipeClose(JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
}
