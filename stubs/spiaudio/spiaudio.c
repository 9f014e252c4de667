/*
 * spiaudio.c - stand-in for libspiaudiojni.so, the maker's SPI audio driver library.
 *
 * A plain replacement, used only so that the SDK's Java code
 * (com.quavador.audio.SpiAudioRecorder) can run. The "device" plays back a raw interleaved
 * 16-bit PCM file named by the Java system property "quavador.spi.file" (silence when unset
 * or at its end), paced in real time at rate * channels * 2 bytes per second.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "../common.h"

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_quavador_audio_SpiAudioRecorder_##name

static struct { /* the one device */
    pthread_mutex_t lock;
    int rate, channels;
    FILE *file;
    struct timespec start;
    long long bytes; /* read since setup */
    unsigned char gains[8];
} dev = { .lock = PTHREAD_MUTEX_INITIALIZER };

JNI(jint, native_1setup)(JNIEnv *env, jobject thiz, jint rate, jint channels, jint flags,
                         jint frame_size, jint frame_count) {
    char *path = system_property(env, "quavador.spi.file");
    pthread_mutex_lock(&dev.lock);
    dev.rate = rate > 0 ? rate : 16000;
    dev.channels = channels > 0 ? channels : 1;
    if (dev.file) fclose(dev.file);
    dev.file = path ? fopen(path, "rb") : NULL; /* no file: silence */
    dev.bytes = 0;
    clock_gettime(CLOCK_MONOTONIC, &dev.start);
    pthread_mutex_unlock(&dev.lock);
    free(path);
    return 0; /* cookie */
}

JNI(void, native_1release)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&dev.lock);
    if (dev.file) fclose(dev.file);
    dev.file = NULL;
    pthread_mutex_unlock(&dev.lock);
}

JNI(jint, native_1read)(JNIEnv *env, jobject thiz, jbyteArray data, jint offset, jint size) {
    if (!data || offset < 0 || size < 0 || offset + (long long)size > (*env)->GetArrayLength(env, data))
        return -2;
    unsigned char *tmp = calloc(1, size + 1);
    if (!tmp) return -1;
    pthread_mutex_lock(&dev.lock);
    if (dev.file && fread(tmp, 1, size, dev.file) < (size_t)size) clearerr(dev.file); /* end: zeros */
    dev.bytes += size;
    struct timespec start = dev.start;
    long long bytes = dev.bytes, per_sec = (long long)dev.rate * dev.channels * 2;
    pthread_mutex_unlock(&dev.lock);
    (*env)->SetByteArrayRegion(env, data, offset, size, (const jbyte *)tmp);
    free(tmp);
    pace(&start, bytes, per_sec); /* no faster than real time */
    return size;
}

JNI(jint, native_1set_1channels_1gain)(JNIEnv *env, jobject thiz, jbyteArray gains, jint key) {
    unsigned char copy[8] = { 0 };
    jsize n = gains ? (*env)->GetArrayLength(env, gains) : 0;
    if (n > 0) (*env)->GetByteArrayRegion(env, gains, 0, n < 8 ? n : 8, (jbyte *)copy);
    pthread_mutex_lock(&dev.lock);
    memcpy(dev.gains, copy, sizeof(copy)); /* kept; the stand-in applies no gain */
    pthread_mutex_unlock(&dev.lock);
    return 0;
}
