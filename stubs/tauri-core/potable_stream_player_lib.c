/*
 * Plain stand-in for potable_stream_player_lib, the app's native Tauri core (Rust), which can't be
 * had here. It implements only the natives the Java declares, and does no more than show that a
 * call arrived: Ipc.ipc writes the page URL and the message to standard output (System.out), and
 * RustWebView.onEval writes the script result with its request id. The pom builds it with gcc
 * into ${build dir}/native and puts that directory on java.library.path for the tests and the
 * start.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Writes one line through System.out, so it reaches the same standard output as the Java side. */
static void println(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_field);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID method = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, method, (*env)->NewStringUTF(env, line));
}

/* Writes prefix, the two strings (or "null" for a null one) joined by ": ", as one line. */
static void print_pair(JNIEnv *env, const char *prefix, jstring first, jstring second) {
    const char *a = first != NULL ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    const char *b = second != NULL ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    size_t size = strlen(prefix) + (a ? strlen(a) : 4) + (b ? strlen(b) : 4) + 3;
    char *line = malloc(size);
    if (line != NULL) {
        snprintf(line, size, "%s%s: %s", prefix, a ? a : "null", b ? b : "null");
        println(env, line);
        free(line);
    }
    if (a != NULL) (*env)->ReleaseStringUTFChars(env, first, a);
    if (b != NULL) (*env)->ReleaseStringUTFChars(env, second, b);
}

/* Ipc.ipc(String abiInstanceId, String body) */
JNIEXPORT void JNICALL Java_com_norsatec_player_Ipc_ipc(JNIEnv *env, jobject self, jstring page_url, jstring body) {
    (void) self;
    print_pair(env, "[tauri-core stub] ipc from ", page_url, body);
}

/* RustWebView.onEval(int requestId, String result) */
JNIEXPORT void JNICALL Java_com_norsatec_player_RustWebView_onEval(JNIEnv *env, jobject self, jint request_id, jstring result) {
    (void) self;
    char id[16];
    snprintf(id, sizeof id, "%d", (int) request_id);
    print_pair(env, "[tauri-core stub] eval result ", (*env)->NewStringUTF(env, id), result);
}
