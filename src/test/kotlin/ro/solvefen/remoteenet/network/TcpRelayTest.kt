package ro.solvefen.remoteenet.network

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import ro.solvefen.remoteenet.Loopback
import ro.solvefen.remoteenet.Loopback.askMgu
import ro.solvefen.remoteenet.Loopback.waitFor
import java.net.InetSocketAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class TcpRelayTest {
    private val car = Loopback.startCar()
    private val listen = Loopback.ip("127.0.0.2")
    private val relay = TcpRelay(listen, 16801, setOf(Loopback.peer), Loopback.car, 6801,
        ShadowNetwork.newInstance(7), Loopback.phone, {})

    @After
    fun stop() {
        relay.close()
        car.close()
    }

    /**
     * The client is bound to [from] so the relay sees that address as the source.
     */
    private fun client(from: java.net.Inet4Address) = Socket().apply {
        bind(InetSocketAddress(from, 0))
        connect(InetSocketAddress(listen, 16801), 2000)
    }

    @Test
    fun relaysAnAllowedClientToTheCarAndCountsBothWays() {
        relay.start()
        val answer = client(Loopback.peer).use { askMgu(it) }
        // The expected answer is the 16-byte frame the car sends with the MGU address.
        assertArrayEquals(MguReader.buildFrame(0x63, 0xF4, byteArrayOf(0x62, 0x17, 0x2A, 0) + Loopback.mgu.address), answer)
        // 11 request bytes plus 16 answer bytes make 27; waitFor is needed because the relay
        // updates the counter on its own threads.
        assertTrue(waitFor { relay.bytesTransferred.get() == 27L })
    }

    @Test
    fun closesAClientFromAnotherAddress() {
        relay.start()
        client(Loopback.stranger).use {
            it.soTimeout = 2000
            // The connection is accepted and then closed, so read gives end of stream (-1) rather
            // than a timeout.
            assertEquals(-1, it.getInputStream().read())
        }
    }
}
