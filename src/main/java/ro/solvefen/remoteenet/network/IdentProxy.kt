/*
 * Relays UDP port-6811 identity probes to the car. `start` binds a listener to listenAddress and
 * runs a daemon thread that filters datagrams by sender address and exact probe bytes, then hands
 * accepted ones to a four-thread pool. Each worker sends a fresh probe from the ENET address,
 * waits up to 1.5 s for one reply, and sends it back to the peer through the shared listener
 * socket. A semaphore caps in-flight queries at four, so extra probes are dropped rather than
 * queued. `close` stops the loop by closing the listener. The companion's `queryCar` performs the
 * same exchange synchronously for a caller.
 */
package ro.solvefen.remoteenet.network

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Relays BMW UDP/6811 identity probes from allowed Windows peers to the car over ENET
 * and sends the car's own reply back to the peer.
 */
class IdentProxy(
    private val listenAddress: Inet4Address,
    private val allowedPeers: Set<Inet4Address>,
    private val vehicle: DiscoveredVehicle,
    private val log: (String) -> Unit,
) : Closeable {
    /**
     * Volatile because workers read it to send replies while `close` may null it from another
     * thread. A worker finishing after `close` finds null and sends nothing.
     */
    @Volatile private var listener: DatagramSocket? = null
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)
    private val networkBindWarned = AtomicBoolean(false)
    private val workers = Executors.newFixedThreadPool(4)
    /**
     * Sized like the pool and taken before execute, so the pool never builds a backlog. Each
     * permit is released in a finally block even when the query fails.
     */
    private val permits = Semaphore(4)

    fun start() {
        // A second `start` while running throws IllegalStateException instead of binding port 6811
        // twice.
        check(running.compareAndSet(false, true)) { "Identity proxy already started" }
        val socket = DatagramSocket(null)
        // Set before bind, so binding fails if another socket already holds port 6811 on this
        // address.
        socket.reuseAddress = false
        // A failed bind closes the socket and clears running, so start can be tried again.
        try {
            socket.bind(InetSocketAddress(listenAddress, VehicleDiscovery.IDENT_PORT))
        } catch (e: Exception) {
            socket.close()
            running.set(false)
            throw e
        }
        listener = socket
        thread = Thread(
            {
                // One buffer serves every receive. The probe bytes are compared from a copy and
                // only the sender's address and port reach the worker, so later receives cannot
                // disturb a running query.
                val buffer = ByteArray(2048)
                while (running.get()) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        log("UDP 6811 packet received from " +
                            "${packet.address.hostAddress}:${packet.port}, ${packet.length} bytes")
                        // Only the sender's address is compared; any source port is accepted.
                        if (allowedPeers.none { it == packet.address }) {
                            log("UDP 6811 rejected peer ${packet.address.hostAddress}; " +
                                "allowed ${allowedPeers.joinToString(",") { it.hostAddress }}")
                            continue
                        }
                        // Both length and content must equal PROBE. A datagram one byte longer
                        // fails the length test before anything is copied.
                        val isProbe = packet.length == VehicleDiscovery.PROBE.size &&
                            packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                                .contentEquals(VehicleDiscovery.PROBE)
                        if (!isProbe) {
                            log("UDP 6811 ignored: probe signature mismatch")
                            continue
                        }
                        log("UDP BMW identity probe accepted from Windows")
                        // tryAcquire does not block, so the receive loop keeps draining. A fifth
                        // concurrent probe is logged and dropped.
                        if (!permits.tryAcquire()) {
                            log("UDP 6811 busy: all probe workers occupied")
                            continue
                        }
                        val destination = InetSocketAddress(packet.address, packet.port)
                        workers.execute {
                            try {
                                askCarAndReply(destination)
                            } finally {
                                permits.release()
                            }
                        }
                    } catch (e: Exception) {
                        // Closing the listener makes receive throw. Because running is already
                        // false by then, shutdown produces no log line.
                        if (running.get()) log("UDP identity proxy: ${e.message}")
                    }
                }
            },
            "scoc-ident-proxy",
        )
        thread!!.isDaemon = true
        thread!!.start()
        log("UDP identity proxy listening ${listenAddress.hostAddress}:6811 -> " +
            "${vehicle.ip.hostAddress}:6811; allowed peers " +
            allowedPeers.joinToString(",") { it.hostAddress })
    }

    private fun askCarAndReply(destination: InetSocketAddress) {
        try {
            DatagramSocket(null).use { query ->
                query.soTimeout = 1500
                // A bindSocket failure is tolerated, because the bind to the ENET source address
                // below still routes the query. The warning is logged once per proxy instance.
                val bindFailure = runCatching { vehicle.enet.network.bindSocket(query) }.exceptionOrNull()
                if (bindFailure != null && networkBindWarned.compareAndSet(false, true)) {
                    log("UDP identity proxy: Network.bindSocket unavailable " +
                        "(${bindFailure::class.java.simpleName}: ${bindFailure.message}); using source-address binding")
                }
                query.bind(InetSocketAddress(vehicle.enet.address, 0))
                query.send(DatagramPacket(
                    VehicleDiscovery.PROBE,
                    VehicleDiscovery.PROBE.size,
                    vehicle.ip,
                    VehicleDiscovery.IDENT_PORT,
                ))
                log("UDP probe forwarded over ${vehicle.enet.interfaceName} " +
                    "${vehicle.enet.address.hostAddress} -> ${vehicle.ip.hostAddress}:6811")
                val buffer = ByteArray(2048)
                val response = DatagramPacket(buffer, buffer.size)
                // With soTimeout at 1500, this throws SocketTimeoutException after 1.5 s, which
                // the outer catch handles. Only the first datagram is examined, unlike `queryCar`,
                // which keeps reading until its deadline.
                query.receive(response)
                log("UDP reply received from BMW ${response.address.hostAddress}:${response.port}, " +
                    "${response.length} bytes")
                // The reply must come from the car's address and must parse as an identity. The
                // payload is then forwarded byte for byte.
                if (response.address == vehicle.ip && VehicleDiscovery.parse(response.data.copyOfRange(
                        response.offset, response.offset + response.length)) != null) {
                    val payload = response.data.copyOfRange(
                        response.offset,
                        response.offset + response.length,
                    )
                    // Sending through the listener makes the reply come from listenAddress:6811,
                    // the same endpoint the peer probed.
                    listener?.send(DatagramPacket(
                        payload,
                        payload.size,
                        destination,
                    ))
                    log("UDP BMW identity response relayed to Windows " +
                        "${destination.address.hostAddress}:${destination.port}")
                } else log("UDP BMW reply ignored: source or identity payload invalid")
            }
        } catch (e: Exception) {
            if (running.get()) log("UDP identity query to BMW failed: ${e::class.java.simpleName}: ${e.message}")
        }
    }

    /**
     * running is cleared first so exceptions from the closed socket stay silent. shutdownNow then
     * interrupts any worker still waiting on the car.
     */
    override fun close() {
        running.set(false)
        listener?.close()
        listener = null
        thread?.interrupt()
        thread = null
        workers.shutdownNow()
    }

    companion object {
        /**
         * These counters live in the companion, so they are shared by every caller and every
         * vehicle.
         */
        private val identMisses = AtomicInteger(0)
        private val lastMissLog = AtomicLong(0L)

        fun queryCar(vehicle: DiscoveredVehicle, log: (String) -> Unit): ByteArray? = try {
            DatagramSocket(null).use { socket ->
                runCatching { vehicle.enet.network.bindSocket(socket) }
                socket.bind(InetSocketAddress(vehicle.enet.address, 0))
                socket.send(DatagramPacket(
                    VehicleDiscovery.PROBE,
                    VehicleDiscovery.PROBE.size,
                    vehicle.ip,
                    VehicleDiscovery.IDENT_PORT,
                ))
                // The 1.5 s limit covers the whole loop, so stray datagrams cannot extend the
                // wait.
                val deadline = System.currentTimeMillis() + 1500
                val buffer = ByteArray(2048)
                var found: ByteArray? = null
                while (found == null) {
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) break
                    // The timeout is recomputed on each pass. A stray packet at 600 ms leaves 900
                    // ms for the next receive. remaining is always positive here, so soTimeout
                    // never becomes 0, which would mean an unbounded wait.
                    socket.soTimeout = remaining.toInt()
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        break
                    }
                    val payload = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                    // A reply is accepted only from the car's address on port 6811 with a payload
                    // that parses. Anything else is skipped and reading continues.
                    if (packet.address == vehicle.ip &&
                        packet.port == VehicleDiscovery.IDENT_PORT &&
                        VehicleDiscovery.parse(payload) != null) found = payload
                }
                if (found == null) {
                    // Counts consecutive misses since the last success, which resets it to 0
                    // below.
                    val misses = identMisses.incrementAndGet()
                    val now = System.currentTimeMillis()
                    // Log the first miss, then at most once every 10 s.
                    if (misses == 1 || now - lastMissLog.get() > 10_000L) {
                        lastMissLog.set(now)
                        log(
                            "CAR_IDENT_TIMEOUT · no identity reply from " +
                                "${vehicle.ip.hostAddress}:6811 within 1.5 s · " +
                                "$misses miss(es) · car asleep / ENET unplugged?",
                        )
                    }
                } else {
                    identMisses.set(0)
                }
                found
            }
        } catch (e: Exception) {
            // Send or bind failures return null without touching the miss counter.
            log("UDP identity query to BMW failed: ${e::class.java.simpleName}: ${e.message}")
            null
        }
    }
}
