/*
 * Checks how EnetNetwork reads the shell networks. discover keeps only non-loopback Ethernet
 * addresses, link-local first. discoverVpn lists each VPN address once across networks.
 * broadcastTargets gives the directed broadcast for the prefix, followed by the limited broadcast.
 */
package ro.solvefen.remoteenet.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ro.solvefen.remoteenet.Loopback.ip
import ro.solvefen.remoteenet.stubs.RemoteEnetHost.Companion.addNetwork

@RunWith(RobolectricTestRunner::class)
class EnetNetworkTest {
    private val connectivity = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun discoverKeepsEthernetAddressesLinkLocalFirst() {
        addNetwork(11, TRANSPORT_ETHERNET, "eth1=192.168.5.2/24,127.0.0.2/8")
        addNetwork(12, TRANSPORT_ETHERNET, "eth2=169.254.7.7/16")
        addNetwork(13, TRANSPORT_WIFI, "wlan0=10.1.1.2/24")
        addNetwork(14, TRANSPORT_VPN, "tun0=100.64.0.2/32")

        val found = EnetNetwork.discover(connectivity)

        assertEquals(listOf("eth2 169.254.7.7/16", "eth1 192.168.5.2/24"),
            found.map { "${it.interfaceName} ${it.address.hostAddress}/${it.prefixLength}" })
    }

    @Test
    fun discoverVpnListsEachAddressOnce() {
        addNetwork(21, TRANSPORT_VPN, "tun1=100.64.0.2/32")
        addNetwork(22, TRANSPORT_VPN, "tun0=100.64.0.2/32,100.64.0.3/32")
        addNetwork(23, TRANSPORT_ETHERNET, "eth0=169.254.1.1/16")

        assertEquals(listOf("100.64.0.2", "100.64.0.3"),
            EnetNetwork.discoverVpn(connectivity).map { it.address.hostAddress }.sorted())
    }

    @Test
    fun broadcastTargetsPerPrefix() {
        fun targets(address: String, prefix: Int) =
            EnetNetwork.broadcastTargets(ip(address), prefix).map { it.hostAddress }
        assertEquals(listOf("192.168.5.255", "255.255.255.255"), targets("192.168.5.2", 24))
        assertEquals(listOf("169.254.255.255", "255.255.255.255"), targets("169.254.7.7", 16))
        // A /31 gets no directed broadcast, only 255.255.255.255.
        assertEquals(listOf("255.255.255.255"), targets("10.0.0.1", 31))
    }
}
