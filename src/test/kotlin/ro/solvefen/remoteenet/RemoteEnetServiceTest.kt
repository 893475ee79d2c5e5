/*
 * Runs the whole service end to end. It registers an Ethernet and a VPN network and starts
 * RemoteEnetService with a peer list and a ZeroTier network id. It waits until the diagnostics
 * pages log that they are ready, then checks the log. It talks to the relays from the peer
 * namespace and through 127.0.0.1. After destroy it rebinds the relay ports to show that they were
 * released.
 */
package ro.solvefen.remoteenet

import android.content.Intent
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import ro.solvefen.remoteenet.Loopback.askMgu
import ro.solvefen.remoteenet.Loopback.waitFor
import ro.solvefen.remoteenet.network.MguReader
import ro.solvefen.remoteenet.network.VehicleDiscovery
import ro.solvefen.remoteenet.stubs.RemoteEnetHost.Companion.addNetwork
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

/** Runs through the link stand-in (stubs/link/link.sh up): the car on enet0, the peer behind vpn0. */
@RunWith(RobolectricTestRunner::class)
class RemoteEnetServiceTest {
    /**
     * Only lines logged under the service's tag, which its log method uses.
     */
    private fun log() = ShadowLog.getLogsForTag("RemoteEnet").map { it.msg }

    private fun fromPeer(target: String, request: ByteArray): ByteArray {
        // socat runs inside the remoteenet-peer namespace, so the traffic arrives from the peer
        // side; -t2 keeps it reading replies for 2 s after stdin ends.
        val socat = ProcessBuilder("ip", "netns", "exec", "remoteenet-peer", "socat", "-t2", "-", target).start()
        socat.outputStream.use { it.write(request) }
        // Reads until socat exits; waitFor then reaps the process for at most 10 s.
        return socat.inputStream.readBytes().also { socat.waitFor(10, TimeUnit.SECONDS) }
    }

    @Test
    fun startFindsTheCarAndRelaysItToPeersUntilDestroyed() {
        addNetwork(201, TRANSPORT_ETHERNET, "enet0=169.254.68.1/16")
        addNetwork(202, TRANSPORT_VPN, "vpn0=10.68.12.1/24")
        val intent = Intent(RuntimeEnvironment.getApplication(), RemoteEnetService::class.java)
            .putExtra(RemoteEnetService.EXTRA_PEERS, "10.68.12.2, 10.68.12.300")
            .putExtra(RemoteEnetService.EXTRA_ZT_NETWORK, "8056c2e21c000001")
        val service = Robolectric.buildService(RemoteEnetService::class.java, intent).create().startCommand(0, 1)
        // The ready line is the last step of startZeroTier, so once it appears every earlier part
        // has already run.
        assertTrue(waitFor(30_000) { log().any { it.startsWith("DIAGNOSTICS_WEB_READY") } })
        val log = log()
        assertTrue(log.contains("CAR_FOUND · VIN ${Loopback.VIN} · MAC ${Loopback.MAC} · 169.254.68.2 via enet0"))
        // Three SHELL lines, one for each command NetDiag.dump runs.
        assertTrue(log.any { it.startsWith("ROUTE_PROBE_OK") } && log.count { it.startsWith("SHELL") } == 3)
        assertTrue(log.contains("MGU_IP · 169.254.68.3 · SSH port open"))
        assertTrue(log.contains("PEERS_INVALID · 10.68.12.300"))

        val identity = fromPeer("UDP:10.68.12.1:6811", VehicleDiscovery.PROBE)
        assertEquals(Loopback.MAC to Loopback.VIN, VehicleDiscovery.parse(identity))
        val answer = fromPeer("TCP:10.68.12.1:6801", MguReader.buildFrame())
        // The first eight bytes of the answer are skipped before parseIp reads it.
        assertEquals("169.254.68.3", MguReader.parseIp(answer.copyOfRange(8, answer.size))?.hostAddress)
        val overZeroTier = Socket().use { it.connect(InetSocketAddress("127.0.0.1", 6801), 2000); askMgu(it) }
        assertArrayEquals(answer, overZeroTier)

        service.destroy()
        // Both binds throw BindException, failing the test, if destroy left the UDP or TCP
        // listener open.
        DatagramSocket(InetSocketAddress("10.68.12.1", 6811)).close()
        ServerSocket().use { it.bind(InetSocketAddress("10.68.12.1", 6801)) }
    }
}
