/*
 * STAND-IN for the JNI glue of the embedded ZeroTier node: ZtNative's socket calls over this
 * machine's own non-blocking sockets. The address "0.0.0.0" means the node's overlay address
 * (libzt's zt_overlay_ipv4), as a ZeroTier stack holds only its own addresses. Results are as
 * ZtNative.kt documents them: a descriptor or count, -1000 when the call would block, -errno on
 * failure; peers are 4 address bytes and the port big-endian.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define ZT_TIMEOUT (-1000)

const char *zt_overlay_ipv4(void);

static int fail(void) {
    return (errno == EAGAIN || errno == EWOULDBLOCK) ? ZT_TIMEOUT : -errno;
}

static int address(JNIEnv *env, jstring ip, int port, struct sockaddr_in *out) {
    const char *text = (*env)->GetStringUTFChars(env, ip, NULL);
    memset(out, 0, sizeof *out);
    out->sin_family = AF_INET;
    out->sin_port = htons(port);
    int ok = inet_pton(AF_INET, strcmp(text, "0.0.0.0") ? text : zt_overlay_ipv4(), &out->sin_addr);
    (*env)->ReleaseStringUTFChars(env, ip, text);
    return ok == 1 ? 0 : -EINVAL;
}

static void peer_out(JNIEnv *env, jbyteArray peer, const struct sockaddr_in *from) {
    jbyte bytes[6];
    memcpy(bytes, &from->sin_addr, 4);
    memcpy(bytes + 4, &from->sin_port, 2);
    (*env)->SetByteArrayRegion(env, peer, 0, 6, bytes);
}

static int bound(JNIEnv *env, int type, jstring ip, int port) {
    struct sockaddr_in local;
    int rc = address(env, ip, port, &local), one = 1;
    if (rc) return rc;
    int fd = socket(AF_INET, type | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
    if (fd < 0) return -errno;
    setsockopt(fd, SOL_SOCKET, type == SOCK_STREAM ? SO_REUSEADDR : SO_BROADCAST, &one, sizeof one);
    if (bind(fd, (struct sockaddr *) &local, sizeof local) < 0) {
        rc = -errno;
        close(fd);
        return rc;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_tcpListen(JNIEnv *env, jclass cls, jstring ip,
                                                                           jint port, jint backlog) {
    int fd = bound(env, SOCK_STREAM, ip, port);
    if (fd >= 0 && listen(fd, backlog) < 0) {
        int rc = -errno;
        close(fd);
        return rc;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_accept(JNIEnv *env, jclass cls, jint fd,
                                                                        jbyteArray peer) {
    struct sockaddr_in from;
    socklen_t size = sizeof from;
    int client = accept4(fd, (struct sockaddr *) &from, &size, SOCK_NONBLOCK | SOCK_CLOEXEC);
    if (client < 0) return fail();
    peer_out(env, peer, &from);
    return client;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_shutdownWrite(JNIEnv *env, jclass cls, jint fd) {
    return shutdown(fd, SHUT_WR) < 0 ? -errno : 0;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_udpBind(JNIEnv *env, jclass cls, jstring ip,
                                                                         jint port) {
    return bound(env, SOCK_DGRAM, ip, port);
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_await(JNIEnv *env, jclass cls, jint fd,
                                                                       jboolean write, jint timeoutMs) {
    struct pollfd wait = {fd, write ? POLLOUT : POLLIN, 0};
    int rc = poll(&wait, 1, timeoutMs);
    return rc < 0 ? -errno : rc;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_recv(JNIEnv *env, jclass cls, jint fd,
                                                                      jbyteArray buf, jint off, jint len) {
    char *data = malloc(len > 0 ? len : 1);
    int n = recv(fd, data, len, 0);
    int rc = n < 0 ? fail() : n;
    if (n > 0) (*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *) data);
    free(data);
    return rc;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_send(JNIEnv *env, jclass cls, jint fd,
                                                                      jbyteArray buf, jint off, jint len) {
    char *data = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *) data);
    int n = send(fd, data, len, MSG_NOSIGNAL);
    free(data);
    return n < 0 ? fail() : n;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_recvFrom(JNIEnv *env, jclass cls, jint fd,
                                                                          jbyteArray buf, jbyteArray peer) {
    int len = (*env)->GetArrayLength(env, buf);
    char *data = malloc(len > 0 ? len : 1);
    struct sockaddr_in from;
    socklen_t size = sizeof from;
    int n = recvfrom(fd, data, len, 0, (struct sockaddr *) &from, &size);
    if (n >= 0) {
        (*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) data);
        peer_out(env, peer, &from);
    }
    free(data);
    return n < 0 ? fail() : n;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_sendTo(JNIEnv *env, jclass cls, jint fd,
                                                                        jbyteArray buf, jint len, jbyteArray peer) {
    jbyte to[6];
    struct sockaddr_in dest = {.sin_family = AF_INET};
    (*env)->GetByteArrayRegion(env, peer, 0, 6, to);
    memcpy(&dest.sin_addr, to, 4);
    memcpy(&dest.sin_port, to + 4, 2);
    char *data = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *) data);
    int n = sendto(fd, data, len, MSG_NOSIGNAL, (struct sockaddr *) &dest, sizeof dest);
    free(data);
    return n < 0 ? fail() : n;
}

JNIEXPORT jint JNICALL Java_ro_solvefen_remoteenet_zt_ZtNative_close(JNIEnv *env, jclass cls, jint fd) {
    return close(fd) < 0 ? -errno : 0;
}
