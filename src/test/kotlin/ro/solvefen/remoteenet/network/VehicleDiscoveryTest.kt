package ro.solvefen.remoteenet.network

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.solvefen.remoteenet.Loopback
import ro.solvefen.remoteenet.Loopback.waitFor
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class VehicleDiscoveryTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts its own car here, and
     * stopCar closes it.
     */
    private val car = Loopback.startCar()

    @After
    fun stopCar() = car.close()

    @Test
    fun discoveryReportsTheCarAndStops() {
        val vehicles = CopyOnWriteArrayList<DiscoveredVehicle>()
        val rounds = CopyOnWriteArrayList<List<EnetNetwork>>()
        val enet = Loopback.enet()
        // use closes the discovery when the block ends, so rounds.single() requires exactly one
        // reported round between start and close.
        VehicleDiscovery({ listOf(enet) }, { vehicles += it }, { rounds += it }, {}).use { discovery ->
            discovery.start()
            assertTrue(waitFor { vehicles.isNotEmpty() })
        }
        assertEquals(listOf(enet), rounds.single())
        val vehicle = vehicles.single()
        // The vehicle carries the car's unicast address, its MAC and VIN, and the address of the
        // ENET network it was found through.
        assertEquals(listOf("127.0.0.3", Loopback.MAC, Loopback.VIN, "127.0.0.1"),
            listOf(vehicle.ip.hostAddress, vehicle.mac, vehicle.vin, vehicle.enet.address.hostAddress))
    }

    @Test
    fun identifyByBroadcastAndUnicast() {
        val enet = Loopback.enet()
        assertEquals(Loopback.car, VehicleDiscovery.identify(enet)?.ip)
        assertEquals(Loopback.VIN, VehicleDiscovery.identifyUnicast(enet, Loopback.car)?.vin)
        // Nothing answers at Loopback.silent, so the unicast probe gives null after its 300 ms
        // timeout.
        assertNull(VehicleDiscovery.identifyUnicast(enet, Loopback.silent, timeoutMs = 300))
    }

    @Test
    fun parseReadsMacAndVinInAnyOrderAndCase() {
        // The reply starts with the 4-byte length 0x32 and control 0x0011, the same layout as
        // CarStandIn's identity. For example, the first text below is 9 + 23 + 18 = 50 bytes.
        fun reply(text: String) = byteArrayOf(0, 0, 0, 0x32, 0, 0x11) + text.toByteArray()
        // VIN comes before MAC and both are lower case, yet the result is the upper-case MAC and
        // VIN.
        assertEquals("001A37C0FFEE" to "WBA00000000000001",
            VehicleDiscovery.parse(reply("DIAGADR10BMWVINwba00000000000001BMWMAC001a37c0ffee")))
        for (bad in listOf(
            reply("BMWMAC001A37C0FFBMWVINWBA00000000000001"), // MAC one digit short
            reply("BMWMAC001A37C0FFEEBMWVINWBAI0000000000001"), // I is no VIN letter
            reply("DIAGADR10BMWMAC001A37C0FFEE"),
            byteArrayOf(0, 0, 0, 0x32, 0, 0x12) + "BMWMAC001A37C0FFEEBMWVINWBA00000000000001".toByteArray(),
            byteArrayOf(0, 0, 0, 0, 0, 0x11),
        )) assertNull(VehicleDiscovery.parse(bad))
    }
}
