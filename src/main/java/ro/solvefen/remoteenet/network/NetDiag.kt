/*
 * Runs three fixed shell commands in turn: the ARP table, two pings to the gateway, and the IPv4
 * neighbours on the interface. Each command's output or failure is logged separately, so one
 * failing command does not stop the rest.
 */
package ro.solvefen.remoteenet.network

import java.net.Inet4Address
import java.util.concurrent.TimeUnit

/** Diagnostics from local shell commands; output is truncated before logging. */
object NetDiag {
    private const val MAX_CHARS = 1200

    fun dump(interfaceName: String, gateway: Inet4Address, log: (String) -> Unit) {
        run(listOf("cat", "/proc/net/arp"), log)
        run(listOf("ping", "-c", "2", "-W", "2", gateway.hostAddress!!), log)
        run(listOf("ip", "-4", "neigh", "show", "dev", interfaceName), log)
    }

    private fun run(command: List<String>, log: (String) -> Unit) {
        val name = command.joinToString(" ")
        try {
            // Standard error is merged so that a failing tool's message is logged too.
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
            if (!process.waitFor(4, TimeUnit.SECONDS)) {
                process.destroyForcibly()
            }
            // Output past 1200 characters is cut, and blank output is logged as "(empty)".
            val text = output.take(MAX_CHARS).ifBlank { "(empty)" }
            log("SHELL $name → $text")
        } catch (exception: Exception) {
            log("SHELL $name failed: ${exception.javaClass.simpleName}: ${exception.message}")
        }
    }
}
