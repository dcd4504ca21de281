/*
 * Stand-in for the native JTAG libraries (jtag_client, jtag_atlantic, pgm_gdb, sld_jtagjni): each native method of
 * AJICable, AJIChannel, AJIRecord, Nios2Debug, Breakpoint and UART that the plug-in calls forwards to a static method
 * of the Java bridge in the native's package (aji.AjiNatives, oci.OciNatives, UartNatives) named
 * <NativeClass>_<method>, with `this` first for an instance native, and returns its result. An exception the bridge
 * throws stays pending for the caller. Natives nothing calls have no function here: the JVM binds a native at its
 * first call.
 */
#include <jni.h>
#include <stddef.h>

#define PKG "com/torrazo/systemconsole/internal/plugin/jtag/"

enum { AJI, OCI, UART };

static const char *const bridgeNames[] = { PKG "aji/AjiNatives", PKG "oci/OciNatives", PKG "UartNatives" };
static jclass bridges[3];

/* Looks up (once) the bridge class and the static method; NULL, with the Java error pending, if either is missing. */
static jclass bridge(JNIEnv *env, int which, jmethodID *method, const char *name, const char *sig)
{
	if (bridges[which] == NULL) {
		jclass local = (*env)->FindClass(env, bridgeNames[which]);
		if (local == NULL)
			return NULL;
		bridges[which] = (jclass) (*env)->NewGlobalRef(env, local);
		(*env)->DeleteLocalRef(env, local);
	}
	if (*method == NULL && (*method = (*env)->GetStaticMethodID(env, bridges[which], name, sig)) == NULL)
		return NULL;
	return bridges[which];
}

/* The JNI name of a native of package ...internal.plugin.jtag */
#define NATIVE(name) JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_##name

/* Declares the cached method and the bridge class `cls` of one forwarding function; the statement after it runs
 * when the bridge is missing. */
#define BRIDGE(which, name, sig) \
	static jmethodID method; \
	jclass cls = bridge(env, which, &method, name, sig); \
	if (cls == NULL)

/* aji.AJICable */

JNIEXPORT void NATIVE(aji_AJICable_initIds0)(JNIEnv *env, jclass clazz)
{
	(void) clazz;
	BRIDGE(AJI, "AJICable_initIds0", "()V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method);
}

JNIEXPORT jobjectArray NATIVE(aji_AJICable_getCables1)(JNIEnv *env, jclass clazz, jint a0)
{
	(void) clazz;
	BRIDGE(AJI, "AJICable_getCables1", "(I)[L" PKG "aji/AJICable;")
		return NULL;
	return (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, method, a0);
}

JNIEXPORT jobject NATIVE(aji_AJICable_getCable0)(JNIEnv *env, jclass clazz, jstring a0)
{
	(void) clazz;
	BRIDGE(AJI, "AJICable_getCable0", "(Ljava/lang/String;)L" PKG "aji/AJICable;")
		return NULL;
	return (*env)->CallStaticObjectMethod(env, cls, method, a0);
}

JNIEXPORT jobjectArray NATIVE(aji_AJICable_getDevices0)(JNIEnv *env, jobject self, jstring a0)
{
	BRIDGE(AJI, "AJICable_getDevices0", "(L" PKG "aji/AJICable;Ljava/lang/String;)[L" PKG "JtagDevice;")
		return NULL;
	return (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, method, self, a0);
}

/* aji.AJIChannel */

JNIEXPORT jlong NATIVE(aji_AJIChannel_open0)(JNIEnv *env, jobject self, jstring a0, jint a1, jint a2, jlongArray a3)
{
	BRIDGE(AJI, "AJIChannel_open0", "(L" PKG "aji/AJIChannel;Ljava/lang/String;II[J)J")
		return 0;
	return (*env)->CallStaticLongMethod(env, cls, method, self, a0, a1, a2, a3);
}

JNIEXPORT void NATIVE(aji_AJIChannel_close0)(JNIEnv *env, jobject self, jlong a0)
{
	BRIDGE(AJI, "AJIChannel_close0", "(L" PKG "aji/AJIChannel;J)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0);
}

JNIEXPORT void NATIVE(aji_AJIChannel_lock0)(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	BRIDGE(AJI, "AJIChannel_lock0", "(L" PKG "aji/AJIChannel;JI)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0, a1);
}

JNIEXPORT void NATIVE(aji_AJIChannel_unlock0)(JNIEnv *env, jobject self, jlong a0)
{
	BRIDGE(AJI, "AJIChannel_unlock0", "(L" PKG "aji/AJIChannel;J)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0);
}

JNIEXPORT jint NATIVE(aji_AJIChannel_push0)(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	BRIDGE(AJI, "AJIChannel_push0", "(L" PKG "aji/AJIChannel;JI)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0, a1);
}

JNIEXPORT jint NATIVE(aji_AJIChannel_accessIr0)(JNIEnv *env, jobject self, jlong a0, jint a1, jboolean a2)
{
	BRIDGE(AJI, "AJIChannel_accessIr0", "(L" PKG "aji/AJIChannel;JIZ)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0, a1, a2);
}

JNIEXPORT jint NATIVE(aji_AJIChannel_accessOverlay0)(JNIEnv *env, jobject self, jlong a0, jint a1, jboolean a2)
{
	BRIDGE(AJI, "AJIChannel_accessOverlay0", "(L" PKG "aji/AJIChannel;JIZ)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0, a1, a2);
}

JNIEXPORT jint NATIVE(aji_AJIChannel_accessDr0)(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jint a3, jobject a4, jint a5, jobject a6, jint a7, jint a8)
{
	BRIDGE(AJI, "AJIChannel_accessDr0", "(L" PKG "aji/AJIChannel;JIIILjava/nio/ByteBuffer;ILjava/nio/ByteBuffer;II)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT void NATIVE(aji_AJIChannel_runTestIdle0)(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	BRIDGE(AJI, "AJIChannel_runTestIdle0", "(L" PKG "aji/AJIChannel;JI)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0, a1);
}

JNIEXPORT void NATIVE(aji_AJIChannel_delay0)(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	BRIDGE(AJI, "AJIChannel_delay0", "(L" PKG "aji/AJIChannel;JI)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0, a1);
}

JNIEXPORT jint NATIVE(aji_AJIChannel_getCheckpoint0)(JNIEnv *env, jobject self, jlong a0)
{
	BRIDGE(AJI, "AJIChannel_getCheckpoint0", "(L" PKG "aji/AJIChannel;J)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0);
}

/* aji.AJIRecord */

JNIEXPORT void NATIVE(aji_AJIRecord_publish0)(JNIEnv *env, jclass clazz, jstring a0, jintArray a1, jint a2, jstring a3)
{
	(void) clazz;
	BRIDGE(AJI, "AJIRecord_publish0", "(Ljava/lang/String;[IILjava/lang/String;)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, a0, a1, a2, a3);
}

JNIEXPORT jobjectArray NATIVE(aji_AJIRecord_getPublishedRecords2)(JNIEnv *env, jclass clazz, jstring a0, jobjectArray a1)
{
	(void) clazz;
	BRIDGE(AJI, "AJIRecord_getPublishedRecords2", "(Ljava/lang/String;[Ljava/lang/String;)[L" PKG "aji/AJIRecord;")
		return NULL;
	return (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, method, a0, a1);
}

/* oci.Breakpoint */

JNIEXPORT jlong NATIVE(oci_Breakpoint_ctor)(JNIEnv *env, jobject self, jint a0, jlong a1, jint a2)
{
	BRIDGE(OCI, "Breakpoint_ctor", "(L" PKG "oci/Breakpoint;IJI)J")
		return 0;
	return (*env)->CallStaticLongMethod(env, cls, method, self, a0, a1, a2);
}

JNIEXPORT void NATIVE(oci_Breakpoint_dtor)(JNIEnv *env, jobject self, jlong a0)
{
	BRIDGE(OCI, "Breakpoint_dtor", "(L" PKG "oci/Breakpoint;J)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0);
}

/* oci.Nios2Debug */

JNIEXPORT jobject NATIVE(oci_Nios2Debug_open)(JNIEnv *env, jclass clazz, jstring a0, jint a1, jint a2, jboolean a3)
{
	(void) clazz;
	BRIDGE(OCI, "Nios2Debug_open", "(Ljava/lang/String;IIZ)L" PKG "oci/Nios2Debug;")
		return NULL;
	return (*env)->CallStaticObjectMethod(env, cls, method, a0, a1, a2, a3);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_setup)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_setup", "(L" PKG "oci/Nios2Debug;)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_enterDebugMode)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_enterDebugMode", "(L" PKG "oci/Nios2Debug;)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_leaveDebugMode)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_leaveDebugMode", "(L" PKG "oci/Nios2Debug;)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT jboolean NATIVE(oci_Nios2Debug_inDebugMode)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_inDebugMode", "(L" PKG "oci/Nios2Debug;)Z")
		return JNI_FALSE;
	return (*env)->CallStaticBooleanMethod(env, cls, method, self);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_resetAndEnterDebugMode)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_resetAndEnterDebugMode", "(L" PKG "oci/Nios2Debug;)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT jint NATIVE(oci_Nios2Debug__1getStopReason)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug__getStopReason", "(L" PKG "oci/Nios2Debug;)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_singleStep)(JNIEnv *env, jobject self, jboolean a0)
{
	BRIDGE(OCI, "Nios2Debug_singleStep", "(L" PKG "oci/Nios2Debug;Z)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0);
}

JNIEXPORT jint NATIVE(oci_Nios2Debug_getRegisterID)(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	BRIDGE(OCI, "Nios2Debug_getRegisterID", "(L" PKG "oci/Nios2Debug;JJ)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0, a1);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_readRegisterDirect)(JNIEnv *env, jobject self, jint a0, jobject a1, jint a2, jint a3)
{
	BRIDGE(OCI, "Nios2Debug_readRegisterDirect", "(L" PKG "oci/Nios2Debug;ILjava/nio/ByteBuffer;II)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0, a1, a2, a3);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_writeRegisterDirect)(JNIEnv *env, jobject self, jint a0, jobject a1, jint a2, jint a3)
{
	BRIDGE(OCI, "Nios2Debug_writeRegisterDirect", "(L" PKG "oci/Nios2Debug;ILjava/nio/ByteBuffer;II)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0, a1, a2, a3);
}

JNIEXPORT jint NATIVE(oci_Nios2Debug_readMemoryDirect)(JNIEnv *env, jobject self, jlong a0, jobject a1, jint a2, jint a3)
{
	BRIDGE(OCI, "Nios2Debug_readMemoryDirect", "(L" PKG "oci/Nios2Debug;JLjava/nio/ByteBuffer;II)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0, a1, a2, a3);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_writeMemoryDirect)(JNIEnv *env, jobject self, jlong a0, jobject a1, jint a2, jint a3)
{
	BRIDGE(OCI, "Nios2Debug_writeMemoryDirect", "(L" PKG "oci/Nios2Debug;JLjava/nio/ByteBuffer;II)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0, a1, a2, a3);
}

JNIEXPORT jint NATIVE(oci_Nios2Debug_enableBreakpoint)(JNIEnv *env, jobject self, jlong a0, jboolean a1)
{
	BRIDGE(OCI, "Nios2Debug_enableBreakpoint", "(L" PKG "oci/Nios2Debug;JZ)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0, a1);
}

JNIEXPORT jint NATIVE(oci_Nios2Debug_findBreakpoint)(JNIEnv *env, jobject self, jlong a0)
{
	BRIDGE(OCI, "Nios2Debug_findBreakpoint", "(L" PKG "oci/Nios2Debug;J)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0);
}

JNIEXPORT jboolean NATIVE(oci_Nios2Debug_disableBreakpoint)(JNIEnv *env, jobject self, jint a0)
{
	BRIDGE(OCI, "Nios2Debug_disableBreakpoint", "(L" PKG "oci/Nios2Debug;I)Z")
		return JNI_FALSE;
	return (*env)->CallStaticBooleanMethod(env, cls, method, self, a0);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_close)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_close", "(L" PKG "oci/Nios2Debug;)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_setMonitorDebug)(JNIEnv *env, jobject self, jboolean a0)
{
	BRIDGE(OCI, "Nios2Debug_setMonitorDebug", "(L" PKG "oci/Nios2Debug;Z)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self, a0);
}

JNIEXPORT jboolean NATIVE(oci_Nios2Debug_lock)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_lock", "(L" PKG "oci/Nios2Debug;)Z")
		return JNI_FALSE;
	return (*env)->CallStaticBooleanMethod(env, cls, method, self);
}

JNIEXPORT void NATIVE(oci_Nios2Debug_unlock)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_unlock", "(L" PKG "oci/Nios2Debug;)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT jlong NATIVE(oci_Nios2Debug_getResetAddress)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_getResetAddress", "(L" PKG "oci/Nios2Debug;)J")
		return 0;
	return (*env)->CallStaticLongMethod(env, cls, method, self);
}

JNIEXPORT jlong NATIVE(oci_Nios2Debug_getExceptionAddress)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_getExceptionAddress", "(L" PKG "oci/Nios2Debug;)J")
		return 0;
	return (*env)->CallStaticLongMethod(env, cls, method, self);
}

JNIEXPORT jboolean NATIVE(oci_Nios2Debug_getBigEndian)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_getBigEndian", "(L" PKG "oci/Nios2Debug;)Z")
		return JNI_FALSE;
	return (*env)->CallStaticBooleanMethod(env, cls, method, self);
}

JNIEXPORT jint NATIVE(oci_Nios2Debug_getDCacheSize)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_getDCacheSize", "(L" PKG "oci/Nios2Debug;)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self);
}

JNIEXPORT jint NATIVE(oci_Nios2Debug_getICacheSize)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_getICacheSize", "(L" PKG "oci/Nios2Debug;)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self);
}

JNIEXPORT jint NATIVE(oci_Nios2Debug_getHWBreakCount)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_getHWBreakCount", "(L" PKG "oci/Nios2Debug;)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self);
}

JNIEXPORT jint NATIVE(oci_Nios2Debug_getHWWatchCount)(JNIEnv *env, jobject self)
{
	BRIDGE(OCI, "Nios2Debug_getHWWatchCount", "(L" PKG "oci/Nios2Debug;)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self);
}

/* UART */

JNIEXPORT jobject NATIVE(UART_open)(JNIEnv *env, jclass clazz, jstring a0, jint a1, jint a2)
{
	(void) clazz;
	BRIDGE(UART, "UART_open", "(Ljava/lang/String;II)L" PKG "UART;")
		return NULL;
	return (*env)->CallStaticObjectMethod(env, cls, method, a0, a1, a2);
}

JNIEXPORT void NATIVE(UART_close)(JNIEnv *env, jobject self)
{
	BRIDGE(UART, "UART_close", "(L" PKG "UART;)V")
		return;
	(*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT jint NATIVE(UART_write)(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2)
{
	BRIDGE(UART, "UART_write", "(L" PKG "UART;[BII)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0, a1, a2);
}

JNIEXPORT jint NATIVE(UART_read)(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2)
{
	BRIDGE(UART, "UART_read", "(L" PKG "UART;[BII)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self, a0, a1, a2);
}

JNIEXPORT jint NATIVE(UART_available)(JNIEnv *env, jobject self)
{
	BRIDGE(UART, "UART_available", "(L" PKG "UART;)I")
		return 0;
	return (*env)->CallStaticIntMethod(env, cls, method, self);
}
