/*
 * Relays discovery probes from ZeroTier members to the real car and sends the car's answer back.
 * One daemon thread owns the UDP socket: it drains queued replies, then waits up to 50 ms for a
 * probe, and hands each matching probe to a four-thread pool that calls IdentProxy.queryCar.
 * Workers never touch the socket. They add (reply, member address) pairs to the replies queue, and
 * the socket thread sends them on its next pass. The inFlight semaphore caps concurrent car
 * queries; close stops the loop, interrupts the workers and waits for the socket thread.
 */
package ro.solvefen.remoteenet.zt

import java.io.Closeable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import ro.solvefen.remoteenet.network.DiscoveredVehicle
import ro.solvefen.remoteenet.network.IdentProxy
import ro.solvefen.remoteenet.network.VehicleDiscovery

/**
 * Answers vehicle-discovery probes that arrive on UDP 6811 over the ZeroTier overlay.
 *
 * For each probe from a ZeroTier member, the car's live identity is queried through
 * [IdentProxy.queryCar] and the car's reply is sent back to that member. If the car query
 * fails, the member gets no answer.
 */
class ZtIdentProxy(private val vehicle: DiscoveredVehicle, private val log: (String) -> Unit) : Closeable {
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null
    private val workers = Executors.newFixedThreadPool(MAX_IN_FLIGHT) // bounded car-query concurrency
    private val inFlight = Semaphore(MAX_IN_FLIGHT)       // drop probes over the cap rather than queue
    private val replies = ConcurrentLinkedQueue<Pair<ByteArray, ByteArray>>() // (identPayload, member→)
    private val answered = AtomicInteger(0)               // live-car identities relayed to members

    fun start() {
        check(running.compareAndSet(false, true)) { "ZeroTier identity proxy already started" }
        val fd = ZtNative.udpBind("0.0.0.0", VehicleDiscovery.IDENT_PORT)
        // Clears running so that a failed bind leaves the proxy able to start again.
        if (fd < 0) { running.set(false); error("ZeroTier UDP 6811 bind failed (errno ${-fd})") }
        thread = Thread({
            val buf = ByteArray(2048)
            val peer = ByteArray(6)
            try {
                while (running.get()) {
                    // Send the identities the worker threads queued for members.
                    while (true) {
                        val (payload, to) = replies.poll() ?: break
                        val sent = ZtNative.sendTo(fd, payload, payload.size, to)
                        if (sent < 0) {
                            log("ZT UDP 6811 reply to ${ZtNative.peerString(to)} failed (errno ${-sent})")
                        } else {
                            val n = answered.incrementAndGet()
                            // Logs the first three replies and then every fiftieth, so replies 1,
                            // 2, 3, 50 and 100 are logged.
                            if (n <= 3 || n % 50 == 0) {
                                log("ZT_IDENT_REPLY · live BMW identity (VIN ${vehicle.vin}) sent to " +
                                    "${ZtNative.peerString(to)} · ${answered.get()} answered")
                            }
                        }
                    }
                    // The short 50 ms wait also limits how long a queued reply can sit before the
                    // next drain.
                    if (ZtNative.await(fd, false, 50) > 0) {
                        val n = ZtNative.recvFrom(fd, buf, peer)
                        when {
                            n == ZtNative.TIMEOUT -> continue
                            // Only a datagram exactly equal to VehicleDiscovery.PROBE is answered.
                            // tryAcquire comes last, so a permit is taken only for a valid probe,
                            // and a probe that arrives while four queries are running is dropped.
                            n > 0 && n == VehicleDiscovery.PROBE.size &&
                                buf.copyOf(n).contentEquals(VehicleDiscovery.PROBE) &&
                                inFlight.tryAcquire() -> {
                                // Copied because recvFrom overwrites peer with the next datagram's
                                // sender while this query is still running.
                                val from = peer.copyOf()
                                workers.execute {
                                    // The permit is released even if queryCar throws, so failed
                                    // queries cannot use up the four slots.
                                    try {
                                        // Query the car for its live identity; nothing is queued if it fails.
                                        IdentProxy.queryCar(vehicle, log)?.let { replies.add(it to from) }
                                    } finally { inFlight.release() }
                                }
                            }
                        }
                    }
                }
            } finally { ZtNative.close(fd) }
        }, "scoc-zt-ident").apply { isDaemon = true }.also { it.start() }
        log("ZT UDP identity responder listening :6811 (broadcast) -> ${vehicle.ip.hostAddress}:6811")
    }

    override fun close() {
        running.set(false)
        // shutdownNow interrupts running car queries; anything they queue after the socket thread
        // stops is never sent.
        workers.shutdownNow()
        thread?.join(2500)
        thread = null
    }

    private companion object { const val MAX_IN_FLIGHT = 4 }
}
