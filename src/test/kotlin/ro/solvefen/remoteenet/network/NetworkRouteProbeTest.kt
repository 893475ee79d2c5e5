package ro.solvefen.remoteenet.network

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import ro.solvefen.remoteenet.Loopback

@RunWith(RobolectricTestRunner::class)
class NetworkRouteProbeTest {
    private fun probe(gateway: java.net.Inet4Address) = mutableListOf<String>().also { log ->
        NetworkRouteProbe.run(ShadowNetwork.newInstance(7), Loopback.phone, gateway) { log += it }
    }

    @Test
    fun connectsToTheCarsHsfzPort() {
        val log = Loopback.startCar().use { probe(Loopback.car) }
        // The local part shows that the socket used the given source address.
        assertTrue(log.toString(), log.any { it.startsWith("ROUTE_PROBE_OK · 127.0.0.3:6801 · local 127.0.0.1:") })
        assertTrue(log.last() == "ROUTE_PROBE_END" && log.none { it.startsWith("ROUTE_PROBE_UNICAST") })
    }

    @Test
    fun tellsARefusedControlConnectWhenHsfzIsClosed() {
        val log = probe(Loopback.silent)
        assertTrue(log.toString(), log.any { it.startsWith("ROUTE_PROBE_FAIL · 127.0.0.9:6801") })
        // A refused connect means the host sent RST, so the address answered even though 6801 is
        // closed.
        assertTrue(log.toString(), log.any { it.startsWith("ROUTE_PROBE_UNICAST_OK · 127.0.0.9:65000 refused (RST)") })
    }
}
