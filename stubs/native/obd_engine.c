/*
 * Stand-in for the native OBD engine (the library "obd" behind the natives of DeviceService and
 * OilCheck). The real engine is not in this project and would outgrow all its callers, so each
 * native here only prints one line through System.out naming the call and its arguments (an
 * object by its toString) and does nothing else. Built into target/libobd.so by the Maven build.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* Prints "engine: <text>" through System.out.println. */
static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[2048];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);

    char text[2100];
    snprintf(text, sizeof text, "engine: %s", line);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

/* Copies String.valueOf(object) into buf ("null" for null). */
static const char *text(JNIEnv *env, jobject object, char *buf, size_t size)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, object);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buf;
}

/* DeviceService */

JNIEXPORT void JNICALL Java_com_ellaza_obd_DeviceService_nativeInit(JNIEnv *env, jclass cls, jobject service)
{
    char a[512];
    say(env, "DeviceService.nativeInit(%s)", text(env, service, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_ellaza_obd_DeviceService_nativeOnEvent(JNIEnv *env, jclass cls, jint event, jstring address)
{
    char a[512];
    say(env, "DeviceService.nativeOnEvent(%d, %s)", event, text(env, address, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_ellaza_obd_DeviceService_nativeOnDeviceInfoReceived(JNIEnv *env, jclass cls, jstring address, jstring name)
{
    char a[512], b[512];
    say(env, "DeviceService.nativeOnDeviceInfoReceived(%s, %s)", text(env, address, a, sizeof a), text(env, name, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_ellaza_obd_DeviceService_nativeOnServiceEvent(JNIEnv *env, jclass cls, jint event, jobject data)
{
    char a[1024];
    say(env, "DeviceService.nativeOnServiceEvent(%d, %s)", event, text(env, data, a, sizeof a));
}

/* OilCheck */

#define OIL_CHECK_CALL(name) \
    JNIEXPORT void JNICALL Java_com_ellaza_obd_OilCheck_##name(JNIEnv *env, jclass cls) \
    { \
        say(env, "OilCheck." #name "()"); \
    }

OIL_CHECK_CALL(nativeInit)
OIL_CHECK_CALL(nativeCleanup)
OIL_CHECK_CALL(nativeOilCheckStart)
OIL_CHECK_CALL(nativeOilCheckStop)
OIL_CHECK_CALL(nativeOilCheckGetProgressList)
OIL_CHECK_CALL(nativeOilCheckGetConditionList)
OIL_CHECK_CALL(nativeOilCheckSynReportCount)
OIL_CHECK_CALL(nativeOilCheckSynReportStart)
OIL_CHECK_CALL(nativeOilCheckSynReportStop)

JNIEXPORT void JNICALL Java_com_ellaza_obd_OilCheck_nativeOilCheckGetReportList(JNIEnv *env, jclass cls, jint type, jint count)
{
    say(env, "OilCheck.nativeOilCheckGetReportList(%d, %d)", type, count);
}

JNIEXPORT void JNICALL Java_com_ellaza_obd_OilCheck_nativeOilCheckGetReport(JNIEnv *env, jclass cls, jlong id)
{
    say(env, "OilCheck.nativeOilCheckGetReport(%lld)", (long long) id);
}

JNIEXPORT void JNICALL Java_com_ellaza_obd_OilCheck_nativeOilCheckDeleteReport(JNIEnv *env, jclass cls, jlong id)
{
    say(env, "OilCheck.nativeOilCheckDeleteReport(%lld)", (long long) id);
}
