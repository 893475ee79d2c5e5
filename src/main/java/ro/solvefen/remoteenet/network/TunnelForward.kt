package ro.solvefen.remoteenet.network

/** A remote port forwarded to a target host and port, optionally through the ENET network. */
data class TunnelForward(
    val remotePort: Int,
    val targetHost: String,
    val targetPort: Int,
    val viaEnet: Boolean
)
