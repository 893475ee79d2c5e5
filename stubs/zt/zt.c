/*
 * STAND-IN for the embedded ZeroTier node (ZeroTier's SDK is not served here and its network
 * cannot be reached). It keeps the node's state for RemoteEnet's ZtNative: a node id stored in
 * the storage folder, the joined networks, and one overlay IPv4 address, which is this machine's
 * own address from the setting REMOTEENET_ZT_IPV4 (default 127.0.0.1). Sockets are in scoczt.c.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAX_NETWORKS 16

static int started;
static long long node_id;
static long long networks[MAX_NETWORKS];
static int network_count;

/* The node's overlay address: every socket address "0.0.0.0" stands for it. */
const char *zt_overlay_ipv4(void) {
    const char *ip = getenv("REMOTEENET_ZT_IPV4");
    return ip && *ip ? ip : "127.0.0.1";
}

static int joined(long long network) {
    for (int i = 0; i < network_count; i++) if (networks[i] == network) return 1;
    return 0;
}

/* Reads the node id kept in the storage folder, or makes a new 40-bit one and keeps it there. */
JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_start(JNIEnv *env, jclass cls, jstring storage,
                                                                       jstring blacklist) {
    const char *dir = (*env)->GetStringUTFChars(env, storage, NULL);
    char path[4096];
    mkdir(dir, 0700);
    snprintf(path, sizeof path, "%s/identity", dir);
    (*env)->ReleaseStringUTFChars(env, storage, dir);
    FILE *file = fopen(path, "r");
    if (!file || fscanf(file, "%llx", &node_id) != 1) {
        if (file) fclose(file);
        srand((unsigned) time(NULL) ^ (unsigned) clock());
        node_id = (((long long) rand() << 20) ^ rand()) & 0xFFFFFFFFFFLL;
        if (!(file = fopen(path, "w"))) return -1;
        fprintf(file, "%010llx\n", node_id);
    }
    fclose(file);
    started = 1;
    return 0;
}

JNIEXPORT jlong JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_nodeId(JNIEnv *env, jclass cls) {
    return node_id;
}

JNIEXPORT jboolean JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_isOnline(JNIEnv *env, jclass cls) {
    return started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_join(JNIEnv *env, jclass cls, jlong network) {
    if (!started) return -1;
    if (joined(network)) return 0;
    if (network_count == MAX_NETWORKS) return -1;
    networks[network_count++] = network;
    return 0;
}

/* 1 (OK) for a joined network, 3 (NOT_FOUND) otherwise. */
JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_netStatus(JNIEnv *env, jclass cls, jlong network) {
    return joined(network) ? 1 : 3;
}

JNIEXPORT jstring JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_ipv4(JNIEnv *env, jclass cls, jlong network) {
    return joined(network) ? (*env)->NewStringUTF(env, zt_overlay_ipv4()) : NULL;
}
