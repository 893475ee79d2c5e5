package ro.solvefen.remoteenet.network

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.solvefen.remoteenet.Loopback
import ro.solvefen.remoteenet.Loopback.payload
import ro.solvefen.remoteenet.Loopback.udp
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class IdentProxyTest {
    private val car = Loopback.startCar()
    private val listen = Loopback.ip("127.0.0.2")
    private val proxy = IdentProxy(listen, setOf(Loopback.peer), Loopback.vehicle(), {})
    private val proxyAddress = InetSocketAddress(listen, 6811)

    @After
    fun stop() {
        proxy.close()
        car.close()
    }

    @Test
    fun relaysTheProbeOfAnAllowedPeerOnly() {
        proxy.start()
        val reply = udp(Loopback.peer, proxyAddress, VehicleDiscovery.PROBE)!!
        // The reply comes from the proxy's address and port, not from the car.
        assertEquals(proxyAddress, reply.socketAddress)
        assertEquals(Loopback.MAC to Loopback.VIN, VehicleDiscovery.parse(payload(reply)))
        // 700 ms without an answer counts as ignored; the stranger is not in the allow set.
        assertNull(udp(Loopback.stranger, proxyAddress, VehicleDiscovery.PROBE, timeoutMs = 700))
        // A probe with one extra byte is ignored too, so only the exact PROBE bytes are relayed.
        assertNull(udp(Loopback.peer, proxyAddress, VehicleDiscovery.PROBE + 0.toByte(), timeoutMs = 700))
        assertThrows(IllegalStateException::class.java) { proxy.start() }
    }

    @Test
    fun queryCarAsksTheCarDirectly() {
        assertNotNull(VehicleDiscovery.parse(IdentProxy.queryCar(Loopback.vehicle()) {}!!))
        val log = mutableListOf<String>()
        // Nothing listens on the silent address, so queryCar gives null and logs CAR_IDENT_TIMEOUT
        // exactly once.
        assertNull(IdentProxy.queryCar(Loopback.vehicle(Loopback.silent)) { log += it })
        assertEquals(1, log.count { it.startsWith("CAR_IDENT_TIMEOUT") })
    }
}
