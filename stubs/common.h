/*
 * common.h - shared by the stand-ins of stubs/: Java system properties and real-time pacing.
 */
#ifndef STUBS_COMMON_H
#define STUBS_COMMON_H

#include <jni.h>
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Value of the Java system property `name` (malloc'd), or NULL when unset. */
static char *system_property(JNIEnv *env, const char *name) {
    char *out = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty",
                                                   "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = get ? (*env)->NewStringUTF(env, name) : NULL;
    jstring val = key ? (*env)->CallStaticObjectMethod(env, sys, get, key) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        val = NULL;
    }
    const char *s = val ? (*env)->GetStringUTFChars(env, val, NULL) : NULL;
    if (s) {
        out = s[0] ? strdup(s) : NULL;
        (*env)->ReleaseStringUTFChars(env, val, s);
    }
    return out;
}

/* Sleep until start + bytes / per_sec seconds (monotonic clock). */
static void pace(const struct timespec *start, long long bytes, long long per_sec) {
    long long ns = start->tv_nsec + bytes * 1000000000LL / per_sec;
    struct timespec t = { start->tv_sec + ns / 1000000000LL, ns % 1000000000LL };
    while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &t, NULL) == EINTR) {
    }
}

#endif
