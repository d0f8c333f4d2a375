/*
 * A stand-in for the native OvXpl library, which is not part of this
 * project. It only takes the application name that the Java
 * TraceObject.initJniTracing() hands it, keeps it and names it on stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char appName[256];

JNIEXPORT void JNICALL
Java_com_hp_ov_xpl_trace_TraceObject_initJniTracing(JNIEnv *env, jclass cls, jstring name)
{
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (chars == NULL)
        return;
    strncpy(appName, chars, sizeof(appName) - 1);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    fprintf(stderr, "OvXpl: native tracing for application %s\n", appName);
}
