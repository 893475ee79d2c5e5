/*
 * Finds a vehicle by sending a fixed six-byte UDP probe and reading MAC and VIN text from the
 * replies. start() runs a background loop that asks the interfaces supplier for a list every five
 * seconds, reports it through onRound and probes each entry in turn. The first valid reply goes to
 * onVehicle and clears the shared running flag, which ends all loops. identify and identifyUnicast
 * in the companion run the same exchange once on the caller's thread and return the result, and
 * every path checks replies with parse.
 */
package ro.solvefen.remoteenet.network

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

/**
 * The UDP `CAR_PROBE` identification protocol (port 6811). Each round probes every interface from a
 * socket bound to that interface's address, and reports the first vehicle that answers with a
 * `BMWMAC…`/`BMWVIN…` reply (12 hex characters of MAC, 17 characters of VIN).
 */
class VehicleDiscovery(
    private val interfaces: () -> List<EnetNetwork>,
    private val onVehicle: (DiscoveredVehicle) -> Unit,
    private val onRound: (List<EnetNetwork>) -> Unit,
    private val log: (String) -> Unit,
) : Closeable {
    /**
     * Set by start and cleared by close or by the first valid reply; every loop here checks it.
     */
    private val running = AtomicBoolean(false)
    /**
     * Volatile so that close, running on another thread, sees the reference written by start.
     */
    @Volatile private var thread: Thread? = null
    /**
     * Makes the bindSocket failure message appear once per instance, not once per interface per
     * round.
     */
    private val networkBindWarned = AtomicBoolean(false)

    fun start() {
        // Repeated start calls do nothing while running; once close or a found vehicle clears the
        // flag, start launches a fresh thread.
        if (!running.compareAndSet(false, true)) return
        thread = Thread(
            {
                while (running.get()) {
                    // A throwing supplier yields an empty round, so onRound still fires and the
                    // loop keeps going.
                    val round = runCatching { interfaces() }.getOrDefault(emptyList())
                    onRound(round)
                    for (network in round) {
                        // A vehicle found on one interface makes the rest of the round skip
                        // probing.
                        if (running.get()) probe(network)
                    }
                    try {
                        Thread.sleep(5000)
                    } catch (_: InterruptedException) {
                        // An interrupt from close during the sleep ends the thread at once instead
                        // of at the next flag check.
                        break
                    }
                }
            },
            "scoc-enet-discovery",
        ).apply {
            isDaemon = true
            start()
        }
    }

    private fun probe(iface: EnetNetwork) {
        val local = iface.address
        try {
            // The socket is created unbound so the network binding and options can be set before
            // bind; use closes it on every exit.
            DatagramSocket(null).use { socket ->
                runCatching { iface.network.bindSocket(socket) }.onFailure { error ->
                    if (networkBindWarned.compareAndSet(false, true)) {
                        log(
                            "Discovery ${iface.interfaceName}: Network.bindSocket unavailable " +
                                "(${error.javaClass.simpleName}: ${error.message}); using source-address binding",
                        )
                    }
                }
                socket.broadcast = true
                // A short timeout lets the loop below recheck running and the deadline about every
                // 350 ms.
                socket.soTimeout = 350
                // Binding to the interface's own address, with any free port, sends probes from
                // that interface.
                socket.bind(InetSocketAddress(local, 0))
                for (target in iface.broadcastTargets()) {
                    // A failed send to one target is ignored so the other targets are still tried.
                    runCatching {
                        socket.send(DatagramPacket(PROBE, PROBE.size, target, IDENT_PORT))
                    }
                }
                // Each interface gets about 1.5 s of listening, which is four or five 350 ms
                // receive waits.
                val deadline = System.currentTimeMillis() + 1500
                val buffer = ByteArray(2048)
                while (running.get() && System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    if (packet.port != IDENT_PORT) continue
                    // Only the bytes received are parsed, so leftover bytes from an earlier,
                    // longer packet in the shared buffer are excluded.
                    val (mac, vin) = parse(buffer.copyOfRange(packet.offset, packet.offset + packet.length))
                        ?: continue
                    val source = packet.address as? Inet4Address ?: continue
                    onVehicle(DiscoveredVehicle(source, mac, vin, iface))
                    // Clearing running ends this wait, the remaining interfaces and the outer
                    // loop.
                    running.set(false)
                    break
                }
            }
        } catch (error: Exception) {
            // Errors are logged only while discovery is still running.
            if (running.get()) {
                log("Discovery ${iface.interfaceName}/${local.hostAddress}: ${error.javaClass.simpleName}: ${error.message}")
            }
        }
    }

    override fun close() {
        running.set(false)
        // A probe in progress ends after its current receive wait, when it next checks the flag.
        thread?.interrupt()
        thread = null
    }

    companion object {
        const val IDENT_PORT = 6811

        /** The six-byte probe payload. */
        val PROBE = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x11)

        // MAC: 12 hex chars; VIN: 17 chars from the `[A-HJ-NPR-Z0-9]` alphabet — no I, O, Q.
        private val macPattern = Pattern.compile("BMWMAC((?:(?!BMW|DIAGADR)[0-9A-F]){12})", Pattern.CASE_INSENSITIVE)
        /**
         * The lookahead on each character keeps an exact-length capture from running into a
         * following BMW or DIAGADR field, so a field that is too short fails to match.
         */
        private val vinPattern = Pattern.compile("BMWVIN((?:(?!BMW|DIAGADR)[A-HJ-NPR-Z0-9]){17})", Pattern.CASE_INSENSITIVE)

        /**
         * One-shot probe over a single socket bound to the interface address, sent to the
         * interface's broadcast targets. Returns null if the car doesn't answer inside [timeoutMs].
         */
        @Throws(UnknownHostException::class)
        fun identify(iface: EnetNetwork, timeoutMs: Int = 1500, log: (String) -> Unit = {}): DiscoveredVehicle? =
            identifyOn(iface, iface.broadcastTargets(), timeoutMs, log)

        /**
         * Unicast probe aimed at a specific [target] instead of the broadcast targets.
         */
        fun identifyUnicast(
            iface: EnetNetwork,
            target: Inet4Address,
            timeoutMs: Int = 1500,
            log: (String) -> Unit = {},
        ): DiscoveredVehicle? = identifyOn(iface, listOf(target), timeoutMs, log)

        /**
         * timeoutMs is both the receive timeout and the overall deadline, and the running flag is
         * not used.
         */
        private fun identifyOn(
            iface: EnetNetwork,
            targets: List<InetAddress>,
            timeoutMs: Int,
            log: (String) -> Unit,
        ): DiscoveredVehicle? =
            try {
                val local = iface.address
                DatagramSocket(null).use { socket ->
                    runCatching { iface.network.bindSocket(socket) }
                    socket.broadcast = true
                    socket.soTimeout = timeoutMs
                    socket.bind(InetSocketAddress(local, 0))
                    for (target in targets) {
                        runCatching {
                            socket.send(DatagramPacket(PROBE, PROBE.size, target, IDENT_PORT))
                        }
                    }
                    val deadline = System.currentTimeMillis() + timeoutMs
                    val buffer = ByteArray(2048)
                    var found: DiscoveredVehicle? = null
                    while (System.currentTimeMillis() < deadline) {
                        val packet = DatagramPacket(buffer, buffer.size)
                        try {
                            socket.receive(packet)
                        } catch (_: SocketTimeoutException) {
                            // A timeout ends the wait, because one full receive timeout uses up
                            // the whole budget.
                            break
                        }
                        if (packet.port != IDENT_PORT) continue
                        val parsed = parse(buffer.copyOfRange(packet.offset, packet.offset + packet.length))
                            ?: continue
                        val source = packet.address as? Inet4Address ?: continue
                        found = DiscoveredVehicle(source, parsed.first, parsed.second, iface)
                        break
                    }
                    found
                }
            } catch (error: Exception) {
                // Errors from creating, binding or receiving are logged and return null, the same
                // result as a car that stays silent.
                log("CAR_PROBE error: ${error.javaClass.simpleName}: ${error.message}")
                null
            }

        /** Parse a CAR_PROBE reply into (MAC, VIN), or null if [packet] is not one. */
        fun parse(packet: ByteArray): Pair<String, String>? {
            if (packet.size < 7) return null
            // Bytes 4 and 5 must equal the last two bytes of PROBE; bytes 0 to 3 are not checked.
            val isReply =
                packet[4].toInt() == 0x00 && packet[5].toInt() == 0x11
            if (!isReply) return null
            // The body is decoded from byte 6 onward; for example, an 8-byte packet gives a
            // 2-character body.
            val body = String(packet, 6, packet.size - 6, Charsets.US_ASCII)
            if (!body.contains("BMW", ignoreCase = true)) return null
            val mac = macPattern.matcher(body)
            val vin = vinPattern.matcher(body)
            // find searches the whole body, so the order of the MAC and VIN fields does not
            // matter.
            if (!mac.find() || !vin.find()) return null
            val macValue = mac.group(1) ?: return null
            val vinValue = vin.group(1) ?: return null
            // The values are upper-cased because the patterns ignore case; for example, a MAC read
            // as 0a1b… is returned as 0A1B….
            return macValue.uppercase() to vinValue.uppercase()
        }
    }
}
