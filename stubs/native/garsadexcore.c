/*
 * libgarsadexcore.so - stand-in for the VPN SDK's native core library, which can't be had here.
 * The build compiles it with gcc (pom.xml, execution "native-core"). Every JNI method of the SDK
 * classes is implemented here and forwards to a static method of the Java stand-in
 * com.garsadex.standin.NativeCore (stubs/java), which does the work.
 *
 * Class lookup: the SDK classes live in Robolectric's sandbox class loader in the tests. FindClass
 * in JNI_OnLoad uses the loader of the class that called System.loadLibrary (SFSecuritySDK), so
 * NativeCore and its method IDs are resolved there once and kept as a global ref; the JVM ties the
 * library to that one loader.
 */
#include <jni.h>
#include "com_garsadex_atrust_JNIBridge_JniTool.h"
#include "com_garsadex_sdk_SFSecuritySDK.h"
#include "com_garsadex_sdk_entry_SFAuthEntry.h"
#include "com_garsadex_sdk_entry_SFLineEntry.h"
#include "com_garsadex_sdk_entry_SFOnlineEntry.h"
#include "com_garsadex_sdk_entry_SFSecondaryAuthEntry.h"
#include "com_garsadex_sdk_entry_SFTunnelEntry.h"
#include "com_garsadex_sdk_lifecyclemonitor_ActivityLifeManager.h"

#define CORE_CLASS "com/garsadex/standin/NativeCore"
#define MAP "Ljava/util/HashMap;"
#define OBJ "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"

enum {
    M_CREATE, M_LOGOUT, M_AUTO_TICKET, M_SET_LINE_L, M_SET_LOGOUT_L, M_SET_ONLINE_L,
    M_PRIMARY_AUTH, M_AUTH_STATUS, M_SELECT_LINE, M_CANCEL_LINE, M_ONLINE_STATE,
    M_CANCEL_AUTH, M_DESTROY, M_SECONDARY_AUTH, M_REGET_RAND, M_REGET_SMS, M_SET_AUTH_L,
    M_SET_TUNNEL_CONTROL_L, M_SET_TUNNEL_L, M_SET_TUNNEL_EXIT_L, M_START_TUNNEL, M_STOP_TUNNEL,
    M_BACK, M_FRONT, M_NETWORK, M_NAMESERVER, M_COUNT
};

static const struct { const char *name, *sig; } METHODS[M_COUNT] = {
    [M_CREATE] = {"create", "(II)J"},
    [M_LOGOUT] = {"logout", "(J)V"},
    [M_AUTO_TICKET] = {"startAutoTicket", "(J)Z"},
    [M_SET_LINE_L] = {"setLineListener", "(J" OBJ ")V"},
    [M_SET_LOGOUT_L] = {"setLogoutListener", "(J" OBJ ")V"},
    [M_SET_ONLINE_L] = {"setOnlineListener", "(J" OBJ ")V"},
    [M_PRIMARY_AUTH] = {"primaryAuth", "(J" STR "I" STR MAP "I)V"},
    [M_AUTH_STATUS] = {"authStatus", "(J)I"},
    [M_SELECT_LINE] = {"selectLine", "(J" STR ")V"},
    [M_CANCEL_LINE] = {"cancelLine", "(J)V"},
    [M_ONLINE_STATE] = {"onlineState", "(J)I"},
    [M_CANCEL_AUTH] = {"cancelAuth", "(J)V"},
    [M_DESTROY] = {"destroy", "(J)V"},
    [M_SECONDARY_AUTH] = {"secondaryAuth", "(JI" MAP "I)Z"},
    [M_REGET_RAND] = {"regetRandCode", "(J" OBJ ")V"},
    [M_REGET_SMS] = {"regetSmsCode", "(J" OBJ ")V"},
    [M_SET_AUTH_L] = {"setAuthListener", "(J" OBJ ")V"},
    [M_SET_TUNNEL_CONTROL_L] = {"setTunnelControlListener", "(J" OBJ ")V"},
    [M_SET_TUNNEL_L] = {"setTunnelListener", "(J" OBJ ")V"},
    [M_SET_TUNNEL_EXIT_L] = {"setTunnelExitListener", "(J" OBJ ")V"},
    [M_START_TUNNEL] = {"startTunnel", "(J)V"},
    [M_STOP_TUNNEL] = {"stopTunnel", "(J)V"},
    [M_BACK] = {"becomeBack", "()V"},
    [M_FRONT] = {"becomeFront", "()V"},
    [M_NETWORK] = {"networkChanged", "(I)V"},
    [M_NAMESERVER] = {"nameserverChanged", "()V"},
};

static jclass core;
static jmethodID mids[M_COUNT];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass local;
    int i;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    local = (*env)->FindClass(env, CORE_CLASS);
    if (local == NULL) {
        return JNI_ERR;   /* NoClassDefFoundError is pending; System.loadLibrary rethrows it */
    }
    core = (jclass)(*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    for (i = 0; i < M_COUNT; i++) {
        mids[i] = (*env)->GetStaticMethodID(env, core, METHODS[i].name, METHODS[i].sig);
        if (mids[i] == NULL) {
            return JNI_ERR;   /* NoSuchMethodError is pending */
        }
    }
    return JNI_VERSION_1_6;
}

/* A Java exception thrown by NativeCore stays pending and reaches the Java caller. */
#define VOID_CALL(m, ...) (*env)->CallStaticVoidMethod(env, core, mids[m], __VA_ARGS__)

/* ---- SFSecuritySDK ---- */

JNIEXPORT jlong JNICALL Java_com_garsadex_sdk_SFSecuritySDK_nativeCreate(JNIEnv *env, jclass clazz, jint type, jint flags) {
    (void)clazz;
    return (*env)->CallStaticLongMethod(env, core, mids[M_CREATE], type, flags);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_SFSecuritySDK_logoutNative(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    VOID_CALL(M_LOGOUT, ptr);
}

JNIEXPORT jboolean JNICALL Java_com_garsadex_sdk_SFSecuritySDK_startAutoTicketNative(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    return (*env)->CallStaticBooleanMethod(env, core, mids[M_AUTO_TICKET], ptr);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_SFSecuritySDK_setLineResultListenerNative(JNIEnv *env, jobject self, jlong ptr, jobject l) {
    (void)self;
    VOID_CALL(M_SET_LINE_L, ptr, l);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_SFSecuritySDK_setLogoutListenerNative(JNIEnv *env, jobject self, jlong ptr, jobject l) {
    (void)self;
    VOID_CALL(M_SET_LOGOUT_L, ptr, l);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_SFSecuritySDK_setOnlineListenerNative(JNIEnv *env, jobject self, jlong ptr, jobject l) {
    (void)self;
    VOID_CALL(M_SET_ONLINE_L, ptr, l);
}

/* ---- SFAuthEntry ---- */

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFAuthEntry_startPrimaryAuthNative(JNIEnv *env, jobject self,
        jlong ptr, jstring url, jint type, jstring path, jobject params, jint mode) {
    (void)self;
    VOID_CALL(M_PRIMARY_AUTH, ptr, url, type, path, params, mode);
}

JNIEXPORT jint JNICALL Java_com_garsadex_sdk_entry_SFAuthEntry_getAuthStatusNative(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    return (*env)->CallStaticIntMethod(env, core, mids[M_AUTH_STATUS], ptr);
}

/* ---- SFLineEntry ---- */

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFLineEntry_startSelectLineNative(JNIEnv *env, jobject self, jlong ptr, jstring url) {
    (void)self;
    VOID_CALL(M_SELECT_LINE, ptr, url);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFLineEntry_cancelNative(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    VOID_CALL(M_CANCEL_LINE, ptr);
}

/* ---- SFOnlineEntry ---- */

JNIEXPORT jint JNICALL Java_com_garsadex_sdk_entry_SFOnlineEntry_queryStateNative(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    return (*env)->CallStaticIntMethod(env, core, mids[M_ONLINE_STATE], ptr);
}

/* ---- SFSecondaryAuthEntry ---- */

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFSecondaryAuthEntry_cancelNative(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    VOID_CALL(M_CANCEL_AUTH, ptr);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFSecondaryAuthEntry_destoryInstanceNative(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    VOID_CALL(M_DESTROY, ptr);
}

JNIEXPORT jboolean JNICALL Java_com_garsadex_sdk_entry_SFSecondaryAuthEntry_doSecondaryAuthNative(JNIEnv *env, jobject self,
        jlong ptr, jint type, jobject params, jint mode) {
    (void)self;
    return (*env)->CallStaticBooleanMethod(env, core, mids[M_SECONDARY_AUTH], ptr, type, params, mode);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFSecondaryAuthEntry_reGetRandCodeNative(JNIEnv *env, jobject self, jlong ptr, jobject l) {
    (void)self;
    VOID_CALL(M_REGET_RAND, ptr, l);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFSecondaryAuthEntry_reGetSmsCodeNative(JNIEnv *env, jobject self, jlong ptr, jobject l) {
    (void)self;
    VOID_CALL(M_REGET_SMS, ptr, l);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFSecondaryAuthEntry_setAuthResultListenerNative(JNIEnv *env, jobject self, jlong ptr, jobject l) {
    (void)self;
    VOID_CALL(M_SET_AUTH_L, ptr, l);
}

/* ---- SFTunnelEntry ---- */

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFTunnelEntry_setTunnelControlListenerNative(JNIEnv *env, jobject self, jlong ptr, jobject l) {
    (void)self;
    VOID_CALL(M_SET_TUNNEL_CONTROL_L, ptr, l);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFTunnelEntry_setTunnelListenerNative(JNIEnv *env, jobject self, jlong ptr, jobject l) {
    (void)self;
    VOID_CALL(M_SET_TUNNEL_L, ptr, l);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFTunnelEntry_setTunnelExitListenerNative(JNIEnv *env, jobject self, jlong ptr, jobject l) {
    (void)self;
    VOID_CALL(M_SET_TUNNEL_EXIT_L, ptr, l);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFTunnelEntry_startTunnelNative(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    VOID_CALL(M_START_TUNNEL, ptr);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_entry_SFTunnelEntry_stopTunnelNative(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    VOID_CALL(M_STOP_TUNNEL, ptr);
}

/* ---- ActivityLifeManager ---- */

JNIEXPORT void JNICALL Java_com_garsadex_sdk_lifecyclemonitor_ActivityLifeManager_becomeBack(JNIEnv *env, jclass clazz) {
    (void)clazz;
    (*env)->CallStaticVoidMethod(env, core, mids[M_BACK]);
}

JNIEXPORT void JNICALL Java_com_garsadex_sdk_lifecyclemonitor_ActivityLifeManager_becomeFront(JNIEnv *env, jclass clazz) {
    (void)clazz;
    (*env)->CallStaticVoidMethod(env, core, mids[M_FRONT]);
}

/* ---- JniTool ---- */

JNIEXPORT void JNICALL Java_com_garsadex_atrust_JNIBridge_JniTool_native_1onNetworkChanged(JNIEnv *env, jclass clazz, jint isConnected) {
    (void)clazz;
    VOID_CALL(M_NETWORK, isConnected);
}

JNIEXPORT void JNICALL Java_com_garsadex_atrust_JNIBridge_JniTool_native_1onNameserverChanged(JNIEnv *env, jclass clazz) {
    (void)clazz;
    (*env)->CallStaticVoidMethod(env, core, mids[M_NAMESERVER]);
}
