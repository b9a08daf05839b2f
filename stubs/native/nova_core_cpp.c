/*
 * Stand-in for LINE's native game core (libnova_core_cpp), which NovaNative binds to and which is
 * not rebuilt here. On load it reports itself initialised and started, as the core does; then it
 * logs each event the Java side hands it, and NovaCoreLog.drain() reads the log back.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

static char event_log[8192];
static pthread_mutex_t event_lock = PTHREAD_MUTEX_INITIALIZER;

static void record(const char *event) {
    pthread_mutex_lock(&event_lock);
    size_t used = strlen(event_log);
    snprintf(event_log + used, sizeof(event_log) - used, "%s;", event);
    pthread_mutex_unlock(&event_lock);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass nova = (*env)->FindClass(env, "com/linecorp/nova/android/NovaNative");
    if (nova == NULL) {
        return JNI_ERR;
    }
    jmethodID initialized = (*env)->GetStaticMethodID(env, nova, "nativeInitialized", "(ZLjava/lang/String;)V");
    jmethodID set_started = (*env)->GetStaticMethodID(env, nova, "setStarted", "(Z)V");
    if (initialized == NULL || set_started == NULL) {
        return JNI_ERR;
    }
    (*env)->CallStaticVoidMethod(env, nova, initialized, JNI_TRUE, NULL);
    (*env)->CallStaticVoidMethod(env, nova, set_started, JNI_TRUE);
    record("started");
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_linecorp_nova_android_NovaNative_nativeOnActivityEnterBackground(JNIEnv *env, jclass cls) {
    record("background");
}

JNIEXPORT void JNICALL Java_com_linecorp_nova_android_NovaNative_nativeOnActivityPaused(JNIEnv *env, jclass cls) {
    record("paused");
}

JNIEXPORT void JNICALL Java_com_linecorp_nova_android_NovaNative_nativeOnActivityResume(JNIEnv *env, jclass cls) {
    record("resumed");
}

JNIEXPORT void JNICALL Java_com_linecorp_nova_android_NovaNative_nativeOnActivityResult(JNIEnv *env, jclass cls, jint request_code, jint result_code, jobject intent) {
    char event[64];
    snprintf(event, sizeof(event), "result %d %d", (int) request_code, (int) result_code);
    record(event);
}

JNIEXPORT void JNICALL Java_com_linecorp_nova_android_NovaNative_nativeOnAndroidUiThread(JNIEnv *env, jclass cls, jlong id) {
    char event[64];
    snprintf(event, sizeof(event), "ui %lld", (long long) id);
    record(event);
}

JNIEXPORT jstring JNICALL Java_com_linecorp_nova_android_NovaCoreLog_drain(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&event_lock);
    jstring events = (*env)->NewStringUTF(env, event_log);
    event_log[0] = '\0';
    pthread_mutex_unlock(&event_lock);
    return events;
}
