/*
 * Declares the native entry points of the embedded ZeroTier node and loads the two native
 * libraries when the object is first used. The calls fall into node control (start, join, status,
 * address lookup) and descriptor-based socket calls, which the other classes drive by polling with
 * await. Peer addresses travel as 6-byte arrays, and peerString turns them into text.
 */
package ro.solvefen.remoteenet.zt

/**
 * JNI bridge to the embedded ZeroTier node (libzt, plus the scoczt native library).
 */
object ZtNative {
    /**
     * Runs on first access to any member. If either library is missing, System.loadLibrary throws
     * UnsatisfiedLinkError and ZtNative cannot be initialised.
     */
    init {
        System.loadLibrary("zt")
        System.loadLibrary("scoczt")
    }

    /** Returned by [send]/[recv] when the operation timed out. */
    const val TIMEOUT = -1000

    @JvmStatic external fun start(storagePath: String, blacklist: String?): Int
    @JvmStatic external fun nodeId(): Long
    @JvmStatic external fun isOnline(): Boolean
    @JvmStatic external fun join(networkId: Long): Int
    /** 0=REQUESTING 1=OK 2=ACCESS_DENIED 3=NOT_FOUND 4=PORT 5=CLIENT_TOO_OLD. */
    @JvmStatic external fun netStatus(networkId: Long): Int
    @JvmStatic external fun ipv4(networkId: Long): String?

    /** Socket-like calls return a non-negative result or a negative errno (see [TIMEOUT]). */
    @JvmStatic external fun tcpListen(ip: String, port: Int, backlog: Int): Int
    /** Writes the peer (inet4[4], port.be16[2]) into [peerOut]; returns the client fd or -errno. */
    @JvmStatic external fun accept(fd: Int, peerOut: ByteArray): Int
    @JvmStatic external fun shutdownWrite(fd: Int): Int

    @JvmStatic external fun udpBind(ip: String, port: Int): Int
    /**
     * Callers treat a positive result as ready for reading, or ready for writing when write is
     * true.
     */
    @JvmStatic external fun await(fd: Int, write: Boolean, timeoutMs: Int): Int
    @JvmStatic external fun recv(fd: Int, buf: ByteArray, off: Int, len: Int): Int
    @JvmStatic external fun send(fd: Int, buf: ByteArray, off: Int, len: Int): Int
    @JvmStatic external fun recvFrom(fd: Int, buf: ByteArray, peerOut: ByteArray): Int
    @JvmStatic external fun sendTo(fd: Int, buf: ByteArray, len: Int, peer: ByteArray): Int
    @JvmStatic external fun close(fd: Int): Int

    /** "ip:port" from a 6-byte peer array filled by accept()/recvFrom(). */
    fun peerString(peer: ByteArray): String {
        // Masking with 0xff undoes sign extension, so the byte -64 becomes 192.
        val a = peer[0].toInt() and 0xff
        val b = peer[1].toInt() and 0xff
        val c = peer[2].toInt() and 0xff
        val d = peer[3].toInt() and 0xff
        val port = ((peer[4].toInt() and 0xff) shl 8) or (peer[5].toInt() and 0xff)
        return "$a.$b.$c.$d:$port"
    }
}
