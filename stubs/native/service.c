/*
 * Stand-in for the closed native agent that com.pelnodex.manager.Service loads as "service".
 * It is not the agent: it keeps the arguments of create(), takes the agent's ID from
 * DataStoreBridge (making and storing a random one when none is stored), keeps a running flag,
 * and from networksThread() calls the service's networks() once.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ID_KEY "agent_id"

static char *rw_param_path;
static char *partner_id;
static int api_version;
static char *agent_id;
static int running;

static char *copy_string(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static void drop_state(void) {
    free(rw_param_path);
    free(partner_id);
    free(agent_id);
    rw_param_path = partner_id = agent_id = NULL;
    api_version = 0;
    running = 0;
}

static void load_or_make_id(JNIEnv *env) {
    jclass bridge = (*env)->FindClass(env, "com/pelnodex/manager/DataStoreBridge");
    jstring key = (*env)->NewStringUTF(env, ID_KEY);
    jmethodID get = (*env)->GetStaticMethodID(env, bridge, "get", "(Ljava/lang/String;)[B");
    jbyteArray stored = (jbyteArray) (*env)->CallStaticObjectMethod(env, bridge, get, key);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    if (stored != NULL) {
        jsize length = (*env)->GetArrayLength(env, stored);
        agent_id = calloc(length + 1, 1);
        (*env)->GetByteArrayRegion(env, stored, 0, length, (jbyte *) agent_id);
        return;
    }

    unsigned char random_bytes[16];
    FILE *urandom = fopen("/dev/urandom", "rb");
    if (urandom == NULL || fread(random_bytes, 1, sizeof random_bytes, urandom) != sizeof random_bytes) {
        abort();
    }
    fclose(urandom);
    agent_id = calloc(2 * sizeof random_bytes + 1, 1);
    for (size_t i = 0; i < sizeof random_bytes; i++) {
        sprintf(agent_id + 2 * i, "%02x", random_bytes[i]);
    }

    jsize length = (jsize) strlen(agent_id);
    jbyteArray value = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, value, 0, length, (const jbyte *) agent_id);
    jmethodID put = (*env)->GetStaticMethodID(env, bridge, "put", "(Ljava/lang/String;[B)Z");
    (*env)->CallStaticBooleanMethod(env, bridge, put, key, value);
}

JNIEXPORT void JNICALL Java_com_pelnodex_manager_Service_create(
        JNIEnv *env, jobject self, jstring rwParamPath, jint apiVersion, jstring partnerID) {
    drop_state();
    rw_param_path = copy_string(env, rwParamPath);
    partner_id = copy_string(env, partnerID);
    api_version = apiVersion;
    load_or_make_id(env);
}

JNIEXPORT void JNICALL Java_com_pelnodex_manager_Service_destroy_12(JNIEnv *env, jobject self) {
    drop_state();
}

JNIEXPORT void JNICALL Java_com_pelnodex_manager_Service_start(JNIEnv *env, jobject self) {
    running = 1;
}

JNIEXPORT void JNICALL Java_com_pelnodex_manager_Service_stop(JNIEnv *env, jobject self) {
    running = 0;
}

JNIEXPORT jstring JNICALL Java_com_pelnodex_manager_Service_getId(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, agent_id != NULL ? agent_id : "");
}

JNIEXPORT void JNICALL Java_com_pelnodex_manager_Service_networksThread(JNIEnv *env, jobject self) {
    jclass service = (*env)->GetObjectClass(env, self);
    jmethodID networks = (*env)->GetMethodID(env, service, "networks", "()Ljava/lang/String;");
    (*env)->CallObjectMethod(env, self, networks);
}
