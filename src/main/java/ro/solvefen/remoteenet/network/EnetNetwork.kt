/*
 * Finds connected Ethernet and VPN networks through ConnectivityManager and works out IPv4
 * broadcast destinations for a local address. discover yields one EnetNetwork per usable IPv4 link
 * address, which broadcastTargets turns into an ordered list of destinations. discoverVpn returns
 * VpnAddress entries deduplicated by host address. Every function is stateless and reads only its
 * arguments.
 */
package ro.solvefen.remoteenet.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * An Ethernet network with one of its local IPv4 addresses, prefix length and interface name.
 */
data class EnetNetwork(
    val network: Network,
    val address: Inet4Address,
    val prefixLength: Int,
    val interfaceName: String,
) {
    /**
     * Broadcast targets for this address: the directed broadcast of the subnet (for prefixes
     * 1..30), 169.254.255.255 for link-local addresses, and 255.255.255.255. IPv4 only.
     */
    @Throws(UnknownHostException::class)
    fun broadcastTargets(): List<InetAddress> = broadcastTargets(address, prefixLength)

    companion object {
        /** Pure broadcast-set calculation; see [broadcastTargets]. */
        @Throws(UnknownHostException::class)
        fun broadcastTargets(address: Inet4Address, prefixLength: Int): List<InetAddress> {
            val targets = LinkedHashSet<InetAddress>()
            // A /31 or /32 has no separate broadcast address, and /0 would only repeat the limited
            // broadcast added below.
            if (prefixLength in 1..30) {
                var ip = 0L
                // Packs the four bytes big-endian into a Long, masking each byte so its sign does
                // not spread into the higher bits.
                for (b in address.address) ip = (ip shl 8) or (b.toLong() and 0xFFL)
                val mask = (0xFFFFFFFFL shl (32 - prefixLength)) and 0xFFFFFFFFL
                val broadcast = (mask xor 0xFFFFFFFFL) or (ip and mask)
                targets += InetAddress.getByAddress(ByteArray(4) { i -> (broadcast shr (24 - i * 8)).toByte() })
            }
            val bytes = address.address
            // Kotlin bytes are signed, so each byte is masked to 0..255 before it is compared with
            // 169 and 254.
            if ((bytes[0].toInt() and 0xFF) == 169 && (bytes[1].toInt() and 0xFF) == 254) {
                targets += InetAddress.getByName("169.254.255.255")
            }
            // The limited broadcast is always present and always last.
            targets += InetAddress.getByName("255.255.255.255")
            return targets.toList()
        }

        /**
         * Enumerate IPv4 addresses of currently connected ethernet networks given by [connectivity]
         * (the `allNetworks` list).
         */
        fun discover(connectivity: ConnectivityManager): List<EnetNetwork> {
            val out = mutableListOf<EnetNetwork>()
            for (net in connectivity.allNetworks) {
                // Networks that report no capabilities or no link properties are skipped.
                val caps = connectivity.getNetworkCapabilities(net) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue
                val props = connectivity.getLinkProperties(net) ?: continue
                for (link in props.linkAddresses) {
                    val v4 = link.address as? Inet4Address ?: continue
                    if (v4.isLoopbackAddress || v4.isAnyLocalAddress || v4.isMulticastAddress) continue
                    // One entry per address, so a network with two IPv4 addresses appears twice.
                    out += EnetNetwork(
                        network = net,
                        address = v4,
                        prefixLength = link.prefixLength,
                        interfaceName = props.interfaceName ?: "ethernet",
                    )
                }
            }
            // Link-local addresses first, then by interface name.
            return out.sortedWith(
                compareBy<EnetNetwork> { if (it.address.isLinkLocalAddress) 0 else 1 }
                    .thenBy { it.interfaceName },
            )
        }

        /** Enumerate IPv4 addresses of connected VPN networks, one entry per host address. */
        fun discoverVpn(connectivity: ConnectivityManager): List<VpnAddress> {
            val out = mutableListOf<VpnAddress>()
            for (net in connectivity.allNetworks) {
                val caps = connectivity.getNetworkCapabilities(net) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                val props = connectivity.getLinkProperties(net) ?: continue
                for (link in props.linkAddresses) {
                    val v4 = link.address as? Inet4Address ?: continue
                    if (v4.isLoopbackAddress || v4.isAnyLocalAddress || v4.isMulticastAddress) continue
                    out += VpnAddress(network = net, address = v4, interfaceName = props.interfaceName ?: "vpn")
                }
            }
            return out.distinctBy { it.address.hostAddress }
                .sortedWith(compareBy({ it.interfaceName }, { it.address.hostAddress }))
        }
    }
}
