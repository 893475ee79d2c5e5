/*
 * Keeps a reverse SSH tunnel alive on a background thread: start launches loop, which calls
 * connectOnce to open a session and request every remote forward, then polls that session each
 * second until it drops and retries after a growing delay. The session field is shared between
 * that thread and close, which clears the running flag, disconnects and interrupts the thread.
 * connectOnce pins the server host key in a known-hosts file kept in keyDir beside the device
 * identity that the companion functions create and read. Forwards marked viaEnet are dialed
 * through NetworkSocketFactory on the ENET network; the SSH link itself optionally rides the
 * internet network.
 */
package ro.solvefen.remoteenet.network

import android.net.Network
import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import com.jcraft.jsch.Session
import com.jcraft.jsch.SocketFactory
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reverse SSH tunnel: dials out to an SSH server and requests remote (-R)
 * port forwards, reconnecting with exponential backoff while running.
 */
class SshTunnel(
    private val config: SshTunnelConfig,
    /** Where the device-bound ECDSA keypair lives; generated on first use. */
    private val keyDir: File,
    /** Bound ONLY to carry the SSH dial-out; null = plain default routing. */
    private val internet: Network?,
    /** The car's ENET network — where viaEnet forward targets are reached. */
    private val enetNetwork: Network,
    private val enetSource: Inet4Address,
    private val forwards: List<TunnelForward>,
    private val log: (String) -> Unit,
) : Closeable {

    /**
     * The loop checks this after every step, so clearing it stops reconnecting even when no
     * exception is thrown.
     */
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null
    /**
     * Volatile because the loop thread assigns it while close may disconnect it from another
     * thread.
     */
    @Volatile
    private var session: Session? = null

    fun start() {
        // A second call while already running throws IllegalStateException.
        check(running.compareAndSet(false, true)) { "SSH tunnel already started" }
        thread = Thread({ loop() }, "scoc-ssh-tunnel").apply {
            isDaemon = true
            start()
        }
    }

    private fun loop() {
        // Wait in milliseconds before the next attempt: 3 s, 6 s, 12 s, 24 s, 48 s, then capped at
        // 60 s.
        var backoff = 3_000L
        while (running.get()) {
            val started = System.currentTimeMillis()
            try {
                connectOnce()
                backoff = 3_000L // a healthy session resets the curve
                // Exits when close clears running or the session stops reporting itself connected.
                while (running.get() && session?.isConnected == true) {
                    Thread.sleep(1_000)
                }
                if (running.get()) log("SSH_TUNNEL_DOWN · connection to ${config.host} lost; reconnecting")
            } catch (e: InterruptedException) {
                break
            } catch (e: Exception) {
                // An exception caused by close tearing down the session is treated as shutdown,
                // not logged as a failure.
                if (!running.get()) break
                log("SSH_TUNNEL_FAIL · ${config.user}@${config.host}:${config.port} · ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Runs on every outcome, so a session left half-open by a failed forward setup is
                // torn down before retrying.
                disconnectSession()
            }
            if (!running.get()) break
            // An attempt lasting over a minute counts as healthy: a session that dropped after 5
            // minutes waits 3 s, and the next wait becomes 6 s.
            if (System.currentTimeMillis() - started > 60_000) backoff = 3_000L
            try {
                Thread.sleep(backoff)
            } catch (e: InterruptedException) {
                break
            }
            // Example: 48 000 doubles to 96 000 and is clamped to 60 000.
            backoff = (backoff * 2).coerceAtMost(60_000L)
        }
    }

    private fun disconnectSession() {
        // runCatching keeps a disconnect error from escaping finally or close; the field is
        // cleared either way.
        runCatching { session?.disconnect() }
        session = null
    }

    private fun connectOnce() {
        val jsch = JSch()
        val key = ensureKey(keyDir)
        jsch.addIdentity(key.absolutePath)
        val knownHosts = File(keyDir, KNOWN_HOSTS)
        if (!knownHosts.exists()) knownHosts.createNewFile()
        // An empty file, whether just created or recreated after forgetHostKey, means no key is
        // pinned yet.
        val firstContact = knownHosts.length() == 0L
        jsch.setKnownHosts(knownHosts.absolutePath)

        val s = jsch.getSession(config.user, config.host, config.port)
        // First contact has nothing to pin against; afterwards a CHANGED host
        // key is a hard stop.
        s.setConfig("StrictHostKeyChecking", if (firstContact) "no" else "yes")
        // Host-key algorithms accepted from the server, ECDSA first; our own
        // identity is offered only as ECDSA P-256.
        s.setConfig("server_host_key", "ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,rsa-sha2-512,rsa-sha2-256")
        s.setConfig("PubkeyAcceptedAlgorithms", "ecdsa-sha2-nistp256")
        // Key exchange order, and key-only auth: no password fallback.
        s.setConfig(
            "kex",
            "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521," +
                "diffie-hellman-group16-sha512,diffie-hellman-group14-sha256",
        )
        s.setConfig("PreferredAuthentications", "publickey")
        // Keep-alive every 15 s, giving up after 3 unanswered probes, so the poll loop sees a dead
        // link within about 45 s.
        s.serverAliveInterval = 15_000
        s.serverAliveCountMax = 3
        // Only the SSH connection uses the internet network; forward targets use enetFactory or
        // JSch defaults.
        if (internet != null) s.setSocketFactory(NetworkSocketFactory(internet))

        log("SSH_TUNNEL_CONNECTING · ${config.user}@${config.host}:${config.port}" +
                if (internet != null) " · via internet network ${internet.networkHandle}" else "")
        s.connect(15_000)
        session = s

        // Read after connect, once the key has been checked against, or on first contact stored
        // in, the known-hosts file.
        val hk = s.hostKey
        log(
            "SSH_TUNNEL_HOSTKEY · ${hk.type} ${hk.getFingerPrint(jsch)}" +
                if (firstContact) " · stored on first contact" else " · matches stored key",
        )

        // Forwards marked viaEnet reach their target through the ENET network;
        // the others use JSch's default sockets. A failing forward is logged
        // and skipped.
        val enetFactory = NetworkSocketFactory(enetNetwork, enetSource, log)
        val opened = mutableListOf<String>()
        forwards.forEach { fwd ->
            runCatching {
                s.setPortForwardingR(
                    config.remoteBind, fwd.remotePort, fwd.targetHost, fwd.targetPort,
                    if (fwd.viaEnet) enetFactory else null,
                )
                // Only forwards the server accepted appear in the SSH_TUNNEL_UP message.
                opened += "${config.remoteBind}:${fwd.remotePort} -> ${fwd.targetHost}:${fwd.targetPort}"
            }.onFailure {
                log(
                    "SSH_TUNNEL_FORWARD_FAIL · VPS ${config.remoteBind}:${fwd.remotePort} · " +
                        "${it.javaClass.simpleName}: ${it.message} · port busy on VPS or not permitted " +
                        "in authorized_keys",
                )
            }
        }
        // Never claim up when the server refused every single listener; the
        // loop then retries after backoff.
        check(opened.isNotEmpty()) { "VPS refused every remote forward" }
        log("SSH_TUNNEL_UP · ${config.host} · ${opened.joinToString(" · ")}")
    }

    override fun close() {
        // Cleared before disconnecting so the loop reads the resulting exception or lost
        // connection as shutdown.
        running.set(false)
        disconnectSession()
        // Wakes the loop from its poll or backoff sleep; the loop then exits.
        thread?.interrupt()
        thread = null
    }

    /**
     * Socket factory that opens connections on [network].
     *
     * IPv4 targets go through [EnetSockets] when [enetSource] is set; everything
     * else uses the network's own socket factory.
     */
    private class NetworkSocketFactory(
        private val network: Network,
        /** Source address for IPv4 connections made through EnetSockets; null = plain connect. */
        private val enetSource: Inet4Address? = null,
        private val log: (String) -> Unit = {},
    ) : SocketFactory {
        override fun createSocket(host: String, port: Int): Socket {
            // ENET-bound targets get 512 KiB socket buffers; the generic path
            // turns on TCP_NODELAY.
            // A host name is resolved on this factory's network, not on the default one.
            val parsedHost = Ipv4.parse(host) ?: network.getByName(host)
            // IPv6 targets, or any target when enetSource is null, take the generic path.
            return if (enetSource != null && parsedHost is Inet4Address) {
                EnetSockets.connect(network, enetSource, parsedHost, port, 10_000, log) {
                    it.receiveBufferSize = 512 * 1024
                    it.sendBufferSize = 512 * 1024
                }
            } else {
                // Android's per-network socket factory keeps this connection on network instead of
                // the default route.
                network.socketFactory.createSocket().apply {
                    tcpNoDelay = true
                    connect(InetSocketAddress(parsedHost, port), 15_000)
                }
            }
        }

        override fun getInputStream(socket: Socket): InputStream = socket.getInputStream()

        override fun getOutputStream(socket: Socket): OutputStream = socket.getOutputStream()
    }

    companion object {
        private const val KEY_FILE = "ssh_tunnel_ecdsa"
        private const val KNOWN_HOSTS = "ssh_known_hosts"

        /** Generate the device's ECDSA P-256 identity once, idempotently. */
        @Synchronized
        fun ensureKey(dir: File): File {
            val key = File(dir, KEY_FILE)
            // Both files must exist; if either is missing a new pair overwrites both, changing the
            // identity the server must authorize.
            if (key.exists() && File(dir, "$KEY_FILE.pub").exists()) return key
            dir.mkdirs()
            // 256-bit ECDSA matches the only algorithm PubkeyAcceptedAlgorithms offers.
            val kp = KeyPair.genKeyPair(JSch(), KeyPair.ECDSA, 256)
            FileOutputStream(key).use { kp.writePrivateKey(it) }
            FileOutputStream(File(dir, "$KEY_FILE.pub")).use { kp.writePublicKey(it, "scoc-remoteenet-android") }
            kp.dispose()
            return key
        }

        /** The OpenSSH public key line, generating the keypair if needed. */
        fun publicKey(dir: File): String {
            ensureKey(dir)
            // trim removes surrounding whitespace such as a trailing newline.
            return File(dir, "$KEY_FILE.pub").readText().trim()
        }

        /** Forget the stored host key so the next connection pins a new one. */
        fun forgetHostKey(dir: File) {
            // The next connectOnce then sees first contact and accepts whatever key the server
            // presents.
            File(dir, KNOWN_HOSTS).delete()
        }
    }
}
