package ro.solvefen.remoteenet.network

/** Connection parameters for [SshTunnel]. */
data class SshTunnelConfig(
    /** SSH server host name or address. */
    val host: String,
    val port: Int,
    val user: String,
    /** Address the remote (-R) forwards bind to on the server. */
    val remoteBind: String,
)
