/*
 * Stand-in for the game engine libmagicTower.so (stubs/): every native method of
 * org.elmetra.lib.GameRenderer writes one line, its name and arguments, to standard output, or
 * appends it to the file named by the environment variable ENGINE_LOG when that is set.
 * It does nothing else.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void logLine(const char *fmt, ...) {
    const char *path = getenv("ENGINE_LOG");
    FILE *out = (path && *path) ? fopen(path, "a") : stdout;
    va_list ap;
    if (!out) return;
    va_start(ap, fmt);
    vfprintf(out, fmt, ap);
    va_end(ap);
    fputc('\n', out);
    if (out == stdout) fflush(out); else fclose(out);
}

/* A Java string as UTF-8, "null" for null; free with freeStr. */
static const char *str(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void freeStr(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void logTouches(JNIEnv *env, const char *name, jintArray ids, jfloatArray xs, jfloatArray ys) {
    char buf[1024];
    int len = snprintf(buf, sizeof buf, "%s", name);
    jsize n = (*env)->GetArrayLength(env, ids);
    jint *i = (*env)->GetIntArrayElements(env, ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    for (jsize k = 0; k < n && len < (int) sizeof buf - 64; k++)
        len += snprintf(buf + len, sizeof buf - len, " %d:%.1f,%.1f", (int) i[k], x[k], y[k]);
    (*env)->ReleaseIntArrayElements(env, ids, i, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    logLine("%s", buf);
}

#define NATIVE(name) JNIEXPORT void JNICALL Java_org_elmetra_lib_GameRenderer_##name
#define NO_ARGS(name) NATIVE(name)(JNIEnv *env, jclass cls) { logLine(#name); }
#define ONE_STRING(name) NATIVE(name)(JNIEnv *env, jclass cls, jstring s) { \
        const char *c = str(env, s); logLine(#name " %s", c); freeStr(env, s, c); }

NATIVE(nativeInit)(JNIEnv *env, jclass cls, jint w, jint h, jstring pkg, jstring apk, jstring user, jstring dat) {
    const char *a = str(env, pkg), *b = str(env, apk), *c = str(env, user), *d = str(env, dat);
    logLine("nativeInit %d %d %s %s %s %s", (int) w, (int) h, a, b, c, d);
    freeStr(env, pkg, a); freeStr(env, apk, b); freeStr(env, user, c); freeStr(env, dat, d);
}

NO_ARGS(nativeOnPause)
NO_ARGS(nativeOnResume)
NO_ARGS(nativeRender)
NO_ARGS(nativeFadeInCallback)
NO_ARGS(nativeFadeOutCallback)

NATIVE(nativeResize)(JNIEnv *env, jclass cls, jint w, jint h) { logLine("nativeResize %d %d", (int) w, (int) h); }

NATIVE(nativeTouchesBegin)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) {
    logLine("nativeTouchesBegin %d %.1f %.1f", (int) id, x, y);
}

NATIVE(nativeTouchesEnd)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) {
    logLine("nativeTouchesEnd %d %.1f %.1f", (int) id, x, y);
}

NATIVE(nativeTouchesMove)(JNIEnv *env, jclass cls, jintArray ids, jfloatArray xs, jfloatArray ys) {
    logTouches(env, "nativeTouchesMove", ids, xs, ys);
}

NATIVE(nativeTouchesCancel)(JNIEnv *env, jclass cls, jintArray ids, jfloatArray xs, jfloatArray ys) {
    logTouches(env, "nativeTouchesCancel", ids, xs, ys);
}

NATIVE(nativeScaleView)(JNIEnv *env, jclass cls, jfloat ox, jfloat oy, jfloat sx, jfloat sy) {
    logLine("nativeScaleView %.1f %.1f %.2f %.2f", ox, oy, sx, sy);
}

NATIVE(nativeKeyDown)(JNIEnv *env, jclass cls, jint key) { logLine("nativeKeyDown %d", (int) key); }

NATIVE(nativeKeyUp)(JNIEnv *env, jclass cls, jint key) { logLine("nativeKeyUp %d", (int) key); }

NATIVE(nativeSetEditText)(JNIEnv *env, jclass cls, jstring s, jint start, jint end) {
    const char *c = str(env, s);
    logLine("nativeSetEditText %s %d %d", c, (int) start, (int) end);
    freeStr(env, s, c);
}

ONE_STRING(nativeWebCallback)
ONE_STRING(nativePurchaseResult)
ONE_STRING(nativeRelogin)
ONE_STRING(nativeLoginComplete)
ONE_STRING(nativeWebLoadFinished)

NATIVE(nativeWebLoadErrorOccurred)(JNIEnv *env, jclass cls, jstring url, jint code, jstring desc) {
    const char *u = str(env, url), *d = str(env, desc);
    logLine("nativeWebLoadErrorOccurred %s %d %s", u, (int) code, d);
    freeStr(env, url, u); freeStr(env, desc, d);
}

NATIVE(nativeOnAccountBind)(JNIEnv *env, jclass cls, jboolean bind) {
    logLine("nativeOnAccountBind %s", bind ? "true" : "false");
}
