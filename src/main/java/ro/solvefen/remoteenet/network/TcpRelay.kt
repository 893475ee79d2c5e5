/*
 * Accepts TCP connections on a local address and port, closes any whose peer address is not in the
 * allowed set, and joins each remaining one to a fixed target reached through EnetSockets.connect
 * on the given Network and source address. start binds the listener and runs a daemon accept
 * thread, which hands each client to relay on a cached thread pool. relay copies bytes both ways
 * with two pump calls, one of them on an extra thread. The running flag, the set of open sockets
 * and the byte counter are shared by all these threads, and close tears them down.
 */
package ro.solvefen.remoteenet.network

import android.net.Network
import java.io.Closeable
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class TcpRelay(
    private val listenAddress: Inet4Address,
    private val listenPort: Int,
    private val allowedPeers: Set<Inet4Address>,
    private val targetAddress: Inet4Address,
    private val targetPort: Int,
    private val enetNetwork: Network,
    private val enetSource: Inet4Address,
    private val log: (String) -> Unit
) : Closeable {
    private val running = AtomicBoolean(false)
    private val handlers = Executors.newCachedThreadPool()
    private val active = ConcurrentHashMap.newKeySet<Socket>()
    @Volatile private var server: ServerSocket? = null
    private var acceptThread: Thread? = null
    val bytesTransferred = AtomicLong(0)

    fun start() {
        // A second start while the flag is still set throws IllegalStateException before any
        // socket is created.
        check(running.compareAndSet(false, true)) { "TCP relay already started" }
        val socket = ServerSocket()
        socket.reuseAddress = true
        // Up to 64 pending connections may queue before accept takes them. A failed bind closes the
        // socket and clears running, so start can be tried again.
        try {
            socket.bind(InetSocketAddress(listenAddress, listenPort), 64)
        } catch (e: Exception) {
            socket.close()
            running.set(false)
            throw e
        }
        server = socket
        acceptThread = Thread(
            {
                while (running.get()) {
                    try {
                        val client = socket.accept()
                        val peerAddress = client.inetAddress
                        if (allowedPeers.none { it == peerAddress }) {
                            log("TCP $listenPort rejected ${peerAddress.hostAddress}; allowed ${allowedPeers.joinToString(",") { it.hostAddress }}")
                            client.close()
                            continue
                        }
                        handlers.execute { relay(client) }
                    } catch (e: Exception) {
                        // After close shuts the server socket, accept throws; the cleared flag
                        // keeps that expected error out of the log and ends the loop.
                        if (running.get()) log("TCP listener $listenPort: ${e.message}")
                    }
                }
            },
            "scoc-tcp-accept-$listenPort"
        ).apply {
            isDaemon = true
            start()
        }
        log("TCP listening ${listenAddress.hostAddress}:$listenPort -> ${targetAddress.hostAddress}:$targetPort; allowed peers ${allowedPeers.joinToString(",") { it.hostAddress }}")
    }

    private fun relay(client: Socket) {
        active += client
        var remote: Socket? = null
        try {
            client.tcpNoDelay = true
            client.receiveBufferSize = 512 * 1024
            client.sendBufferSize = 512 * 1024
            remote = EnetSockets.connect(enetNetwork, enetSource, targetAddress, targetPort, 10_000, log) {
                it.receiveBufferSize = 512 * 1024
                it.sendBufferSize = 512 * 1024
            }
            val outbound = remote
            active += outbound
            // The new thread copies client to remote while the current thread copies remote to
            // client.
            val up = Thread { pump(client, outbound) }.apply { isDaemon = true }
            up.start()
            pump(outbound, client)
            // Once the remote side ends, this waits at most 30 seconds for the client-to-remote
            // copy before the finally block closes both sockets.
            up.join(30_000)
        } catch (e: Exception) {
            if (running.get()) log("TCP relay $listenPort connection: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            runCatching { client.close() }
            remote?.let {
                active -= it
                runCatching { it.close() }
            }
            active -= client
        }
    }

    private fun pump(from: Socket, to: Socket) {
        try {
            val buffer = ByteArray(128 * 1024)
            val input = from.getInputStream()
            val output = to.getOutputStream()
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                output.write(buffer, 0, n)
                // Each chunk is flushed at once so small interactive writes are not held back.
                output.flush()
                bytesTransferred.addAndGet(n.toLong())
            }
        } catch (_: Exception) {
            // One endpoint closing ends the TCP relay deliberately.
        } finally {
            // Half-closing signals end of stream to the receiver, which lets the opposite pump's
            // read return -1 and finish.
            runCatching { to.shutdownOutput() }
        }
    }

    override fun close() {
        running.set(false)
        runCatching { server?.close() }
        server = null
        // Closing the tracked sockets makes blocked pump reads throw, so every relay ends and runs
        // its cleanup.
        active.forEach { runCatching { it.close() } }
        active.clear()
        acceptThread?.interrupt()
        acceptThread = null
        // shutdownNow interrupts pool threads, including any relay still waiting in join.
        handlers.shutdownNow()
    }
}
