/*
 * Builds TCP sockets pinned to the ENET link. `open` gets a socket from the network's factory, or
 * a plain socket if the factory throws. It binds that socket to the local source address and
 * applies no-delay, keep-alive and the caller's hook. `connect` adds a timed connect on top. Any
 * failure after a socket exists closes it before rethrowing, so callers never get a half-built
 * socket.
 */
package ro.solvefen.remoteenet.network

import android.net.Network
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

object EnetSockets {
    private const val TCP_KEEPIDLE = 4
    private const val TCP_KEEPINTVL = 5
    private const val TCP_KEEPCNT = 6

    /**
     * Shared by every call in the process, and compareAndSet lets only the first factory failure
     * log, even when several threads fail at once.
     */
    private val fallbackWarned = AtomicBoolean(false)

    /**
     * Creates a TCP socket through the given network's socket factory, bound to [source].
     * If the factory fails (for example while a VPN is active), falls back to a plain
     * socket and warns once that unicast will not reach the car.
     */
    fun open(
        network: Network,
        source: Inet4Address,
        log: (String) -> Unit = {},
        configure: (Socket) -> Unit = {},
    ): Socket {
        val socket = try {
            network.socketFactory.createSocket()
        } catch (e: Exception) {
            if (fallbackWarned.compareAndSet(false, true)) log(
                "VPN_BLOCKS_ENET · Network.socketFactory denied (${e::class.java.simpleName}: ${e.message}). " +
                    "An active VPN prevents car access: unicast falls back to mobile data and never reaches the car. " +
                    "Turn the VPN (Tailscale) off and use the SSH tunnel mode.")
            Socket()
        }
        try {
            // Port 0 lets the system pick an ephemeral port. Binding to the ENET source address
            // applies to the fallback socket as well.
            socket.bind(InetSocketAddress(source, 0))
            socket.tcpNoDelay = true
            enableKeepAlive(socket)
            configure(socket)
            return socket
        } catch (throwable: Exception) {
            runCatching { socket.close() }
            throw throwable
        }
    }

    fun enableKeepAlive(socket: Socket) {
        // Keep-alive tuning is best-effort: runCatching swallows any failure, so the socket is
        // still returned with default timing. With a 20 s idle time, probes every 5 s and 6
        // probes, a silent peer is dropped after about 20 + 5 × 6 = 50 s.
        runCatching {
            socket.keepAlive = true
            ParcelFileDescriptor.fromSocket(socket).use { fd ->
                Os.setsockoptInt(fd.fileDescriptor, OsConstants.IPPROTO_TCP, TCP_KEEPIDLE, 20)
                Os.setsockoptInt(fd.fileDescriptor, OsConstants.IPPROTO_TCP, TCP_KEEPINTVL, 5)
                Os.setsockoptInt(fd.fileDescriptor, OsConstants.IPPROTO_TCP, TCP_KEEPCNT, 6)
            }
        }
    }

    fun connect(
        network: Network,
        source: Inet4Address,
        target: Inet4Address,
        port: Int,
        timeoutMs: Int,
        log: (String) -> Unit = {},
        configure: (Socket) -> Unit = {},
    ): Socket {
        // Socket setup failures are already handled inside `open`, so only a failed connect needs
        // the cleanup below.
        val socket = open(network, source, log, configure)
        try {
            socket.connect(InetSocketAddress(target, port), timeoutMs)
            return socket
        } catch (throwable: Exception) {
            runCatching { socket.close() }
            throw throwable
        }
    }
}
