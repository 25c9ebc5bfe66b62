/*
 * Stand-in for the app's native library "keys" (System.loadLibrary("keys") in
 * meldetix.fittofit.util.AuthenticationHelper). The real library holds the app's private Fitbit
 * credentials, which are not part of the source. This one returns Base64 text of stand-in values
 * that only the Fitbit library stand-in in stubs/ accepts; no real credential is in it.
 */
#include <jni.h>

/* "stand-in-client-id" */
JNIEXPORT jstring JNICALL Java_meldetix_fittofit_util_AuthenticationHelper_getClientId(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "c3RhbmQtaW4tY2xpZW50LWlk");
}

/* "stand-in-client-secret" */
JNIEXPORT jstring JNICALL Java_meldetix_fittofit_util_AuthenticationHelper_getClientSecret(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "c3RhbmQtaW4tY2xpZW50LXNlY3JldA==");
}

/* "http://localhost/fittofit-callback" */
JNIEXPORT jstring JNICALL Java_meldetix_fittofit_util_AuthenticationHelper_getRedirectUrl(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "aHR0cDovL2xvY2FsaG9zdC9maXR0b2ZpdC1jYWxsYmFjaw==");
}

/* "stand-in-encryption-key" */
JNIEXPORT jstring JNICALL Java_meldetix_fittofit_util_AuthenticationHelper_getSecureKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "c3RhbmQtaW4tZW5jcnlwdGlvbi1rZXk=");
}
