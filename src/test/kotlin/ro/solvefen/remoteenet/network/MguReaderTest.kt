/*
 * Runs MguReader against CarStandIn and against a one-shot TCP server on 127.0.0.7. read returns
 * the MGU address and isPortOpen tells a listening port from a closed one. A frame whose length
 * field is rejected makes read return null and log that length. It also pins the bytes of
 * buildFrame and how parseIp handles good and short responses.
 */
package ro.solvefen.remoteenet.network

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import ro.solvefen.remoteenet.Loopback
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MguReaderTest {
    private val car = Loopback.startCar()
    private val network = ShadowNetwork.newInstance(7)

    @After
    fun stopCar() = car.close()

    @Test
    fun readsTheMguAddressAndChecksItsPort() {
        assertEquals(Loopback.mgu, MguReader.read(network, Loopback.phone, Loopback.car))
        // CarStandIn listens on MGU_PORT at the MGU address, so the port one above it is closed.
        assertTrue(MguReader.isPortOpen(network, Loopback.phone, Loopback.mgu, Loopback.MGU_PORT))
        assertFalse(MguReader.isPortOpen(network, Loopback.phone, Loopback.mgu, Loopback.MGU_PORT + 1))
    }

    @Test
    fun anInvalidFrameLengthGivesNull() {
        val gateway = Loopback.ip("127.0.0.7")
        ServerSocket().use { server ->
            server.reuseAddress = true
            server.bind(InetSocketAddress(gateway, MguReader.ENET_PORT))
            // The server writes these eight bytes once and closes the connection.
            thread { server.accept().use { it.getOutputStream().write(byteArrayOf(0, 0, 0, 1, 0, 1, 0x63, 0)) } }
            val log = mutableListOf<String>()
            // The 2000 ms timeout keeps the test short if read waits for more bytes.
            assertNull(MguReader.read(network, Loopback.phone, gateway, 2000) { log += it })
            // The length the reader took from the frame is logged as 1.
            assertTrue(log.contains("HSFZ invalid frame length: 1"))
        }
    }

    @Test
    fun framesAndResponses() {
        // buildFrame() with no arguments is exactly these 11 bytes; TcpRelayTest relies on that
        // length.
        assertArrayEquals(byteArrayOf(0, 0, 0, 5, 0, 1, 0xF4.toByte(), 0x63, 0x22, 0x17, 0x2A), MguReader.buildFrame())
        val positive = byteArrayOf(0x62, 0x17, 0x2A, 0)
        // Two leading bytes before the positive part do not stop parseIp from finding 10.1.2.3.
        assertEquals("10.1.2.3", MguReader.parseIp(byteArrayOf(0x7F, 0x22) + positive + byteArrayOf(10, 1, 2, 3))?.hostAddress)
        // Only three address bytes after the positive part give null, as do bytes without it.
        assertNull(MguReader.parseIp(positive + byteArrayOf(10, 1, 2)))
        assertNull(MguReader.parseIp(byteArrayOf(0x7F, 0x22, 0x11)))
    }
}
