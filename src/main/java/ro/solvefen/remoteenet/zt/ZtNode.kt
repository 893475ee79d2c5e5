/*
 * Manages the single embedded ZeroTier node. ensureStarted starts it once under a lock; callers
 * then wait for the node with awaitOnline and for an address on a network with joinAndAwaitIp.
 * Both waits poll the native status at a fixed sleep interval until a deadline passes or the
 * cancelled callback says stop, and check once more after the loop. Network ids are parsed from,
 * and printed as, 16 lowercase hex digits.
 */
package ro.solvefen.remoteenet.zt

import java.io.File

/**
 * App-lifecycle wrapper around the embedded ZeroTier node.
 *
 * One node, started lazily and only once. Network ids are 16 hex chars.
 */
object ZtNode {
    /**
     * Volatile because it is read outside the lock; it is written only inside the synchronized
     * ensureStarted.
     */
    @Volatile private var started = false

    fun parseNetworkId(text: String): Long? {
        val hex = text.trim().lowercase()
        // Rejects anything but exactly 16 hex digits after trimming, so a shorter id or one with a
        // prefix returns null.
        if (hex.length != 16 || hex.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        // Parsed as unsigned, so ids above 7fffffffffffffff become negative Longs; the %016x
        // format prints them back unchanged.
        return java.lang.Long.parseUnsignedLong(hex, 16)
    }

    /**
     * Zero-padded to at least 10 hex digits.
     */
    fun nodeIdHex(): String = "%010x".format(ZtNative.nodeId())

    /** Starts the node once (no-op afterwards). Throws on a failed start. */
    @Synchronized
    fun ensureStarted(storage: File, excludeInterfaces: List<String>, log: (String) -> Unit) {
        if (started) return
        storage.mkdirs()
        // Blank entries are dropped, and an empty result is passed to the native call as null.
        val csv = excludeInterfaces.filter { it.isNotBlank() }.joinToString(",")
        val rc = ZtNative.start(storage.absolutePath, csv.ifEmpty { null })
        if (rc != 0) error("ZeroTier node start failed (rc=$rc)")
        // Set only after a zero return code, so a failed start can be retried.
        started = true
        log("ZT_NODE_STARTING · excluded interfaces ${excludeInterfaces.joinToString(",").ifEmpty { "none" }}")
    }

    /** Waits until the node reports online, or the timeout/cancel. */
    fun awaitOnline(timeoutMs: Long, cancelled: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline && !cancelled()) {
            if (ZtNative.isOnline()) return true
            Thread.sleep(250)
        }
        // This final check still reports true for a node that came online at the deadline or when
        // cancel was requested.
        return ZtNative.isOnline()
    }

    /**
     * Joins [networkId] and waits until it has an IPv4 address.
     * Returns the address, or null on timeout/cancel. [log] gets status lines while waiting —
     * including the node id, which the operator authorizes in ZeroTier Central.
     */
    fun joinAndAwaitIp(networkId: Long, timeoutMs: Long, cancelled: () -> Boolean, log: (String) -> Unit): String? {
        val rc = ZtNative.join(networkId)
        if (rc != 0) log("ZT_JOIN rc=$rc")
        val nwHex = "%016x".format(networkId)
        val deadline = System.currentTimeMillis() + timeoutMs
        // Starting at 0 makes the first pass log the status at once; later passes log it at most
        // every 10 seconds.
        var lastStatusLog = 0L
        while (System.currentTimeMillis() < deadline && !cancelled()) {
            ZtNative.ipv4(networkId)?.let { return it }
            if (System.currentTimeMillis() - lastStatusLog > 10_000) {
                lastStatusLog = System.currentTimeMillis()
                val status = when (ZtNative.netStatus(networkId)) {
                    0 -> "waiting for configuration · authorize node ${nodeIdHex()} in ZeroTier Central " +
                        "(my.zerotier.com → network $nwHex → Members → Auth)"
                    1 -> "joined, waiting for an IPv4 address · enable an IPv4 auto-assign range on the network"
                    2 -> "ACCESS DENIED · authorize node ${nodeIdHex()} in ZeroTier Central"
                    3 -> "NETWORK NOT FOUND · check the network ID $nwHex"
                    4 -> "port error"
                    5 -> "client too old"
                    else -> "status ${ZtNative.netStatus(networkId)}"
                }
                log("ZT_WAIT · network $nwHex · $status")
            }
            Thread.sleep(500)
        }
        // One last lookup after the loop, so an address assigned at the deadline or on cancel is
        // still returned.
        return ZtNative.ipv4(networkId)
    }
}
