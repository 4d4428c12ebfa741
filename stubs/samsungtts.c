/*
 * Stand-in for libsamsungtts, the speech engine's native library on the device.
 * It holds only the JNI function that com.samsung.SMT.engine.SmtTTS calls, and
 * answers a fixed engine version. It needs no jni.h: it ignores its arguments.
 */

#define ENGINE_VERSION 1

int Java_com_samsung_SMT_engine_SmtTTS_getVersion(void *env, void *self)
{
    (void) env;
    (void) self;
    return ENGINE_VERSION;
}
