/*
 * Stand-in for libpatchmerge.so (stubs/): GameUpdateActivity.nativeMerge(old, new, patch) hands
 * on to Debian's "bspatch oldfile newfile patchfile" (package bsdiff) and returns its exit
 * status: 0 on success, non-zero otherwise.
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_org_elmetra_activity_GameUpdateActivity_nativeMerge(
        JNIEnv *env, jclass cls, jstring oldFile, jstring newFile, jstring patch) {
    const char *o = (*env)->GetStringUTFChars(env, oldFile, NULL);
    const char *n = (*env)->GetStringUTFChars(env, newFile, NULL);
    const char *p = (*env)->GetStringUTFChars(env, patch, NULL);
    char *argv[] = { "bspatch", (char *) o, (char *) n, (char *) p, NULL };
    pid_t pid;
    int status = -1;
    int rc = posix_spawnp(&pid, "bspatch", NULL, NULL, argv, environ);
    if (rc == 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status)) rc = WEXITSTATUS(status);
    else if (rc == 0) rc = -1;
    (*env)->ReleaseStringUTFChars(env, oldFile, o);
    (*env)->ReleaseStringUTFChars(env, newFile, n);
    (*env)->ReleaseStringUTFChars(env, patch, p);
    return rc;
}
