/*
 * Accepts connections on a ZeroTier listener through ZtNative and pipes each one to a TCP socket
 * opened over the ENET network by EnetSockets. start opens the listener and runs a daemon accept
 * loop, and each accepted fd is handed to the cached pool, where relay connects to the target.
 * Car-to-peer bytes flow on a helper thread and peer-to-car bytes on the pool thread, and both add
 * to bytesTransferred. The running flag is shared by every loop, and close clears it and closes
 * the car sockets. start must run once before close, and a second start fails.
 */
package ro.solvefen.remoteenet.zt

import android.net.Network
import ro.solvefen.remoteenet.network.EnetSockets
import java.io.Closeable
import java.net.Inet4Address
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Relays TCP connections accepted on a ZeroTier virtual port to the car over the
 * managed ENET network, with the outbound socket bound to the ENET source address.
 */
class ZtTcpRelay(
    private val listenPort: Int,
    private val targetAddress: Inet4Address,
    private val targetPort: Int,
    private val enetNetwork: Network,
    private val enetSource: Inet4Address,
    private val log: (String) -> Unit,
) : Closeable {
    /**
     * compareAndSet on this flag in start stops a second start from opening another listener, and
     * every copy loop and sendAll stop once it is false.
     */
    private val running = AtomicBoolean(false)
    private val handlers = Executors.newCachedThreadPool()
    /**
     * Kept so close can close every open car socket, which unblocks reads still waiting on them.
     */
    private val carSockets = ConcurrentHashMap.newKeySet<Socket>()
    private var acceptThread: Thread? = null
    /**
     * Counts both directions, and a chunk is added only after it has been fully written or sent.
     */
    val bytesTransferred = AtomicLong(0)

    fun start() {
        check(running.compareAndSet(false, true)) { "ZeroTier TCP relay already started" }
        val listener = ZtNative.tcpListen("0.0.0.0", listenPort, 64)
        // A negative result carries an errno with its sign flipped, so -98 is logged as errno 98;
        // running is reset so start can be tried again.
        if (listener < 0) {
            running.set(false)
            throw IllegalStateException("ZeroTier TCP listen on $listenPort failed (errno ${-listener})")
        }
        acceptThread = Thread({
            val peerBuf = ByteArray(6)
            try {
                while (running.get()) {
                    // The 500 ms wait lets the loop see running go false at least twice a second;
                    // zero and negative results both just poll again.
                    val ready = ZtNative.await(listener, false, 500)
                    if (ready <= 0) continue
                    val fd = ZtNative.accept(listener, peerBuf)
                    // TIMEOUT: nothing to accept yet
                    if (fd == ZtNative.TIMEOUT) continue
                    if (fd < 0) {
                        log("ZT TCP $listenPort accept failed (errno ${-fd})")
                        continue
                    }
                    val peer = ZtNative.peerString(peerBuf)
                    log("ZT TCP $listenPort connection from $peer")
                    handlers.execute { relay(fd, peer) }
                }
            } finally {
                // Only the accept thread closes the listener, and only when its loop ends.
                ZtNative.close(listener)
            }
        }, "scoc-zt-accept-$listenPort").apply { isDaemon = true; start() }
        log("ZT TCP listening :$listenPort -> ${targetAddress.hostAddress}:$targetPort")
    }

    private fun relay(fd: Int, peer: String) {
        // Shared with the upstream thread so that each side can stop the other, and so upstream
        // skips shutdownWrite once teardown has begun.
        val done = AtomicBoolean(false)
        var car: Socket? = null
        var upstream: Thread? = null
        try {
            car = EnetSockets.connect(enetNetwork, enetSource, targetAddress, targetPort, 10_000, log) { s ->
                s.receiveBufferSize = 512 * 1024; s.sendBufferSize = 512 * 1024
            }
            carSockets.add(car)
            // car -> ZeroTier peer, on a helper thread.
            upstream = Thread({
                val buf = ByteArray(128 * 1024)
                try {
                    val input = car.getInputStream()
                    while (!done.get()) {
                        val n = input.read(buf)
                        if (n < 0) break
                        if (!sendAll(fd, buf, n, done)) break
                        bytesTransferred.addAndGet(n.toLong())
                    }
                } catch (_: Exception) {
                } finally {
                    // Car side ended: half-close the ZeroTier socket so the peer sees EOF.
                    if (!done.get()) ZtNative.shutdownWrite(fd)
                }
            }, "scoc-zt-up-$listenPort").apply { isDaemon = true; start() }
            // ZeroTier peer -> car, on this thread.
            val buf = ByteArray(128 * 1024)
            val output = car.getOutputStream()
            var carClosedAt = 0L
            while (running.get()) {
                val ready = ZtNative.await(fd, false, 250) // readable or EOF
                if (ready < 0) break
                // The loop waits after the car side has ended. If upstream stops at time t, the
                // first idle tick records t, and reads continue until an idle tick after t+30 s
                // ends the loop.
                if (ready == 0) {
                    if (upstream.isAlive) continue
                    if (carClosedAt == 0L) {
                        carClosedAt = System.currentTimeMillis()
                        continue
                    }
                    if (System.currentTimeMillis() - carClosedAt > 30_000L) break
                    continue
                }
                val n = ZtNative.recv(fd, buf, 0, buf.size)
                // TIMEOUT: no data available yet
                if (n == ZtNative.TIMEOUT) continue
                // Zero ends the loop as end of stream, and other negative results end it as
                // errors.
                if (n <= 0) break
                output.write(buf, 0, n)
                output.flush()
                bytesTransferred.addAndGet(n.toLong())
            }
            runCatching { car.shutdownOutput() } // car sees EOF; upstream drains it then half-closes the zt fd
            upstream.join(30_000L)
        } catch (e: Exception) {
            // Errors after close are expected from sockets being closed, so they are not logged.
            if (running.get()) log("ZT TCP relay $listenPort ($peer): ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // Set before the car socket closes so the upstream loop and sendAll stop instead of
            // sending more.
            done.set(true)
            car?.let { carSockets.remove(it); runCatching { it.close() } } // unblocks upstream's read
            upstream?.join(10_000L)
            if (upstream?.isAlive == true) {
                // Don't free the zt fd while the upstream thread may still use it; leave it open instead.
                log("ZT TCP relay $listenPort ($peer): upstream thread did not stop; leaving fd $fd open")
            } else {
                ZtNative.close(fd)
            }
        }
    }

    /**
     * Loops until all length bytes are sent, moving off by each partial send. For example, 100
     * bytes sent as 60 then 40 returns true. It returns false on a send or wait error, or once
     * done or running is cleared.
     */
    private fun sendAll(fd: Int, buf: ByteArray, length: Int, done: AtomicBoolean): Boolean {
        var off = 0
        while (off < length) {
            if (done.get() || !running.get()) return false
            val n = ZtNative.send(fd, buf, off, length - off)
            when {
                // TIMEOUT: would block, wait until writable
                n == ZtNative.TIMEOUT -> if (ZtNative.await(fd, true, 250) < 0) return false
                n < 0 -> return false
                else -> off += n
            }
        }
        return true
    }

    /**
     * running is cleared first so every loop exits within its poll interval. The 1.5 s join covers
     * the accept thread's 500 ms wait, and shutdown lets relays already running finish by
     * themselves.
     */
    override fun close() {
        running.set(false)
        carSockets.forEach { runCatching { it.close() } }
        carSockets.clear()
        acceptThread?.join(1_500L)
        acceptThread = null
        handlers.shutdown()
    }
}
