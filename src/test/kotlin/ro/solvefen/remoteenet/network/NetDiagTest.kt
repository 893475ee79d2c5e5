package ro.solvefen.remoteenet.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ro.solvefen.remoteenet.Loopback

class NetDiagTest {
    @Test
    fun logsOneShellLinePerCommand() {
        val log = mutableListOf<String>()
        NetDiag.dump("lo", Loopback.phone) { log += it }
        // Only the text up to the arrow is compared, because command output varies by host.
        assertEquals(listOf("SHELL cat /proc/net/arp → ", "SHELL ping -c 2 -W 2 127.0.0.1 → ",
            "SHELL ip -4 neigh show dev lo → "), log.map { it.substringBefore('→') + "→ " })
        assertTrue(log[1], log[1].contains("2 received"))
    }
}
