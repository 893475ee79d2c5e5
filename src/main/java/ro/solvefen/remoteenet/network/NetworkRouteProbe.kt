/*
 * Logs a reachability check of the gateway through EnetSockets, with each result tagged and timed
 * between ROUTE_PROBE_BEGIN and ROUTE_PROBE_END. A successful HSFZ-port connect logs the local
 * endpoint and returns at once, skipping the control connect; only a failure falls through to the
 * second attempt.
 */
package ro.solvefen.remoteenet.network

import android.net.Network
import java.net.ConnectException
import java.net.Inet4Address

/**
 * Route diagnostic for the HSFZ gateway: connects a TCP socket bound to the
 * ENET source IP to the gateway on port 6801 and closes it immediately. No
 * HSFZ frame/bytes are sent. If that fails, a second connect to a closed port
 * tells a refused connection apart from no response.
 */
object NetworkRouteProbe {
    private const val TIMEOUT_MS = 5_000
    private const val CLOSED_PORT = 65_000

    fun run(
        network: Network,
        source: Inet4Address,
        gateway: Inet4Address,
        log: (String) -> Unit,
    ) {
        log("ROUTE_PROBE_BEGIN · TCP connect-only · no payload · timeout ${TIMEOUT_MS}ms")
        val started = System.nanoTime()
        try {
            EnetSockets.connect(network, source, gateway, MguReader.ENET_PORT, TIMEOUT_MS, log).use { socket ->
                val elapsedMs = (System.nanoTime() - started) / 1_000_000L
                log(
                    "ROUTE_PROBE_OK · ${gateway.hostAddress}:${MguReader.ENET_PORT} · " +
                        "local ${socket.localAddress.hostAddress}:${socket.localPort} · ${elapsedMs}ms",
                )
            }
            log("ROUTE_PROBE_END")
            // Returning here keeps the success path from running the control connect and logging
            // the end marker twice.
            return
        } catch (exception: Exception) {
            val elapsedMs = (System.nanoTime() - started) / 1_000_000L
            log(
                "ROUTE_PROBE_FAIL · ${gateway.hostAddress}:${MguReader.ENET_PORT} · " +
                    "${exception.javaClass.simpleName}: ${exception.message} · ${elapsedMs}ms",
            )
        }
        // Same bound socket/unicast interface path, different port: distinguishes
        // "target host reachable but 6801 closed/filtered" (RST) from no response.
        val controlStarted = System.nanoTime()
        try {
            // The shorter 2-second timeout limits how long the no-response case adds to the probe.
            EnetSockets.connect(network, source, gateway, CLOSED_PORT, timeoutMs = 2_000, log).use { socket ->
                val elapsedMs = (System.nanoTime() - controlStarted) / 1_000_000L
                log("ROUTE_PROBE_UNICAST_OK · ${gateway.hostAddress}:$CLOSED_PORT accepted · ${elapsedMs}ms")
            }
        } catch (exception: ConnectException) {
            val elapsedMs = (System.nanoTime() - controlStarted) / 1_000_000L
            log(
                "ROUTE_PROBE_UNICAST_OK · ${gateway.hostAddress}:$CLOSED_PORT refused (RST) · ${elapsedMs}ms · car reachable, TCP ${MguReader.ENET_PORT} closed/filtered",
            )
        } catch (exception: Exception) {
            val elapsedMs = (System.nanoTime() - controlStarted) / 1_000_000L
            log(
                "ROUTE_PROBE_UNICAST_FAIL · ${gateway.hostAddress}:$CLOSED_PORT ${exception.javaClass.simpleName}: ${exception.message} · ${elapsedMs}ms",
            )
        }
        log("ROUTE_PROBE_END")
    }
}
