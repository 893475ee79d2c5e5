/*
 * Tests ZeroTier support on loopback. It covers ZtNode startup and joining, network-ID parsing,
 * and three services reached at the overlay address: the identity responder, the TCP relay to the
 * car's HSFZ port and the diagnostics HTTP server. Tests that need the overlay call joined()
 * first. The services they start go into started, and stop() closes them before the car.
 */
package ro.solvefen.remoteenet.zt

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import ro.solvefen.remoteenet.DiagnosticsHttpServer
import ro.solvefen.remoteenet.Loopback
import ro.solvefen.remoteenet.Loopback.askMgu
import ro.solvefen.remoteenet.Loopback.payload
import ro.solvefen.remoteenet.Loopback.udp
import ro.solvefen.remoteenet.Loopback.waitFor
import ro.solvefen.remoteenet.network.MguReader
import ro.solvefen.remoteenet.network.VehicleDiscovery
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/** The node's stand-in puts the overlay address on 127.0.0.1 (REMOTEENET_ZT_IPV4 unset). */
@RunWith(RobolectricTestRunner::class)
class ZeroTierTest {
    @get:Rule val folder = TemporaryFolder()
    private val car = Loopback.startCar()
    private val started = mutableListOf<Closeable>()
    private val overlay = Loopback.ip("127.0.0.1")
    private val network = 0x8056c2e21c000001uL.toLong()

    @After
    fun stop() {
        started.forEach { it.close() }
        car.close()
    }

    private fun joined(): String {
        ZtNode.ensureStarted(File(folder.root, "zt"), listOf("lo"), {})
        assertTrue(ZtNode.awaitOnline(5_000) { false })
        // The !! fails the test if no address is assigned within 5 seconds.
        return ZtNode.joinAndAwaitIp(network, 5_000, { false }, {})!!
    }

    @Test
    fun nodeStartsOnceAndJoins() {
        assertEquals("127.0.0.1", joined())
        val id = ZtNode.nodeIdHex()
        // The node ID is 10 lower-case hex digits.
        assertTrue(id, Regex("[0-9a-f]{10}").matches(id))
        // A second ensureStarted with another folder does nothing: the folder is never created and
        // the node ID stays the same.
        val other = File(folder.root, "other")
        ZtNode.ensureStarted(other, emptyList(), {})
        assertFalse(other.exists())
        assertEquals(id, ZtNode.nodeIdHex())
    }

    @Test
    fun networkIdsAreSixteenHexDigits() {
        // Surrounding spaces are trimmed and upper-case digits are accepted.
        assertEquals(network, ZtNode.parseNetworkId(" 8056C2E21C000001 "))
        assertEquals(-1L, ZtNode.parseNetworkId("ffffffffffffffff"))
        // The rejected IDs have 15 digits, a 0x prefix, a non-hex g, or are empty.
        for (bad in listOf("8056c2e21c00001", "0x8056c2e21c0000", "8056c2e21c00000g", "")) assertNull(ZtNode.parseNetworkId(bad))
    }

    @Test
    fun identityResponderAnswersProbesWithTheCarsIdentity() {
        joined()
        started += ZtIdentProxy(Loopback.vehicle(), {}).also { it.start() }
        // A probe sent to the overlay address on 6811 comes back with the identity of the vehicle
        // handed to ZtIdentProxy.
        val reply = udp(Loopback.peer, InetSocketAddress(overlay, 6811), VehicleDiscovery.PROBE)!!
        assertEquals(Loopback.MAC to Loopback.VIN, VehicleDiscovery.parse(payload(reply)))
        // Any datagram that is not the probe gets no answer, so the 700 ms wait gives null.
        assertNull(udp(Loopback.peer, InetSocketAddress(overlay, 6811), byteArrayOf(1, 2, 3), timeoutMs = 700))
    }

    @Test
    fun tcpRelayCarriesHsfzToTheCar() {
        joined()
        // Connections to port 16801 are relayed to the car's ENET port through network 7, from
        // Loopback.phone.
        val relay = ZtTcpRelay(16801, Loopback.car, MguReader.ENET_PORT, ShadowNetwork.newInstance(7), Loopback.phone, {})
        started += relay.also { it.start() }
        val answer = Socket().use { it.connect(InetSocketAddress(overlay, 16801), 2000); askMgu(it) }
        // The MGU address starts at byte 12: a 6-byte header, source and target (8 bytes), then 62
        // 17 2A 00 (4 bytes).
        assertArrayEquals(Loopback.mgu.address, answer.copyOfRange(12, 16))
        // The 27 bytes are the 11-byte request (8 + 3 UDS) plus the 16-byte answer (8 + 8).
        assertTrue(waitFor { relay.bytesTransferred.get() == 27L })
    }

    @Test
    fun diagnosticsPagesServeTheLog() {
        joined()
        started += ZtDiagnosticsServer(18768, {}).also { it.start("127.0.0.1") }
        DiagnosticsHttpServer.record("CAR_FOUND <test>")
        fun request(head: String) = Socket().use {
            it.connect(InetSocketAddress(overlay, 18768), 2000)
            it.soTimeout = 5000
            it.getOutputStream().write("$head HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            // readBytes returns only when the server closes the connection, and soTimeout caps the
            // wait at 5 seconds.
            String(it.getInputStream().readBytes())
        }
        val page = request("GET /")
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n"))
        // The recorded "<test>" must appear HTML-escaped on the page.
        assertTrue(page, page.contains("ZeroTier members") && page.contains("CAR_FOUND &lt;test&gt;"))
        assertTrue(request("GET /nothing").startsWith("HTTP/1.1 404 "))
        assertTrue(request("POST /").startsWith("HTTP/1.1 405 "))
    }
}
