/*
 * Holds one vehicle sighting; key joins its IP, MAC and the local Ethernet address it was seen
 * through.
 */
package ro.solvefen.remoteenet.network

import java.net.Inet4Address

/** One discovered vehicle: IP [Inet4Address]/MAC/VIN seen on a specific [EnetNetwork]. */
data class DiscoveredVehicle(
    val ip: Inet4Address,
    val mac: String,
    val vin: String,
    val enet: EnetNetwork,
) {
    val key: String get() = "${ip.hostAddress}|$mac|${enet.address.hostAddress}"
}
