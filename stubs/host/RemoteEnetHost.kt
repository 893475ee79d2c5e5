/*
 * STAND-IN for the Android host that starts RemoteEnet: under Robolectric it does the host's part
 * only. It registers the ENET and VPN networks on the ConnectivityManager shadow, starts
 * RemoteEnetService with Intent extras taken from system properties, prints the service's log, and
 * destroys the service after a given time. Run by hand (see the README):
 *   mvn -q test -Dtest=RemoteEnetHost -Dremoteenet.enet=enet0=169.254.68.1/16 \
 *     -Dremoteenet.vpn=vpn0=10.68.12.1/24 -Dremoteenet.peers=10.68.12.2 -Dremoteenet.seconds=60
 * Any extra of RemoteEnetService (peers, ssh_host, ssh_port, ssh_user, ssh_remote_bind, zt_network)
 * is given as -Dremoteenet.<extra>=<value>. -Dremoteenet.files=<folder> keeps the app's files (its SSH
 * key, the pinned host key, the ZeroTier identity) there between starts, as Android would. The tests
 * use addNetwork to register networks. A network resolves names through this machine's resolver
 * (SystemDns), as Android's per-network lookup would on its own network.
 */
package ro.solvefen.remoteenet.stubs

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ro.solvefen.remoteenet.RemoteEnetService
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RemoteEnetHost.SystemDns::class])
class RemoteEnetHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        setting("enet")?.let { addNetwork(101, NetworkCapabilities.TRANSPORT_ETHERNET, it) }
        setting("vpn")?.let { addNetwork(102, NetworkCapabilities.TRANSPORT_VPN, it) }
        val app = RuntimeEnvironment.getApplication()
        val files = setting("files")?.let { File(it) }
        files?.takeIf { it.isDirectory }?.copyRecursively(app.filesDir, overwrite = true)
        val intent = Intent(app, RemoteEnetService::class.java)
        for (extra in listOf("peers", "ssh_host", "ssh_user", "ssh_remote_bind", "zt_network")) {
            setting(extra)?.let { intent.putExtra(extra, it) }
        }
        setting("ssh_port")?.let { intent.putExtra("ssh_port", it.toInt()) }
        val service = Robolectric.buildService(RemoteEnetService::class.java, intent).create().startCommand(0, 1)
        Thread.sleep((setting("seconds") ?: "60").toLong() * 1000)
        service.destroy()
        files?.let { app.filesDir.copyRecursively(it, overwrite = true) }
    }

    private fun setting(name: String): String? = System.getProperty("remoteenet.$name")?.ifBlank { null }

    /** Network.getByName, which the JVM lacks under Robolectric: every network asks this machine's resolver. */
    @Implements(Network::class)
    class SystemDns : ShadowNetwork() {
        @Implementation
        fun getByName(host: String): InetAddress = InetAddress.getByName(host)
    }

    companion object {
        /** Registers a connected network: [link] is "interface=address/prefix[,address/prefix…]". */
        fun addNetwork(id: Int, transport: Int, link: String): Network {
            val connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = ShadowNetwork.newInstance(id)
            val type = if (transport == NetworkCapabilities.TRANSPORT_VPN) ConnectivityManager.TYPE_VPN
            else ConnectivityManager.TYPE_ETHERNET
            shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
            val properties = LinkProperties()
            properties.interfaceName = link.substringBefore('=')
            link.substringAfter('=').split(',').forEach { properties.addLinkAddress(LinkAddress(it.trim())) }
            shadowOf(connectivity).setLinkProperties(network, properties)
            return network
        }
    }
}
