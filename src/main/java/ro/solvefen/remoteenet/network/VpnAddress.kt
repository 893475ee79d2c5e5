package ro.solvefen.remoteenet.network

import android.net.Network
import java.net.Inet4Address

/**
 * A VPN interface's IPv4 address, with its [Network] and interface name.
 */
data class VpnAddress(
    val network: Network,
    val address: Inet4Address,
    val interfaceName: String,
)
