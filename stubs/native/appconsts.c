/*
 * Stand-in for libappconsts, the app's native library that AppConsts loads and that these sources
 * do not hold. It only lets the library load: AppConsts.getAppLicenseKey has no body here, so a
 * call to it fails with UnsatisfiedLinkError.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
