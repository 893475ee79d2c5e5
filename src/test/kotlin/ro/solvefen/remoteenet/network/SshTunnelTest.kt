package ro.solvefen.remoteenet.network

import android.net.Network
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.forward.ForwardingFilter
import org.apache.sshd.server.forward.RejectAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import ro.solvefen.remoteenet.Loopback
import ro.solvefen.remoteenet.Loopback.waitFor
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SshTunnelTest {
    /**
     * A fresh folder per test, so each test starts with no device key and no known hosts.
     */
    @get:Rule val folder = TemporaryFolder()
    private val keyDir by lazy { File(folder.root, "keys") }
    private val log = CopyOnWriteArrayList<String>()
    private val servers = mutableListOf<SshServer>()
    private val target = Loopback.ip("127.0.0.8")

    @After
    fun stopServers() = servers.forEach { it.stop(true) }

    /** An SSH server on [address] that accepts only the device key. */
    private fun server(
        port: Int = 0,
        address: String = "127.0.0.1",
        hostKey: SimpleGeneratorHostKeyProvider = SimpleGeneratorHostKeyProvider().apply { keySize = 256 },
        forwarding: ForwardingFilter = AcceptAllForwardingFilter.INSTANCE,
    ): SshServer {
        // The device key is read before the server starts; each key a client offers is compared
        // with it.
        val device = PublicKeyEntry.parsePublicKeyEntry(SshTunnel.publicKey(keyDir))
            .resolvePublicKey(null, emptyMap(), PublicKeyEntryResolver.FAILING)
        return SshServer.setUpDefaultServer().apply {
            host = address
            // Port 0 lets the system choose; callers read the chosen port back from the server
            // after start.
            this.port = port
            keyPairProvider = hostKey
            setPublickeyAuthenticator { _, key, _ -> KeyUtils.compareKeys(key, device) }
            forwardingFilter = forwarding
            start()
            servers += this
        }
    }

    /**
     * Returns a port that was free when the probe socket closed.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun tunnel(sshPort: Int, forward: TunnelForward = TunnelForward(freePort(), "127.0.0.8", 1, true), host: String = "127.0.0.1") =
        SshTunnel(SshTunnelConfig(host, sshPort, "car", "127.0.0.1"), keyDir, ShadowNetwork.newInstance(8),
            ShadowNetwork.newInstance(7), Loopback.ip("127.0.0.2"), listOf(forward)) { log += it }

    private fun count(prefix: String) = log.count { it.startsWith(prefix) }

    @Test
    fun forwardsARemotePortToTheTargetThroughEnet() {
        // Completed with the address the target sees the connection from.
        val caller = CompletableFuture<InetAddress>()
        ServerSocket(0, 1, target).use { car ->
            thread { car.accept().use { caller.complete(it.inetAddress); it.getOutputStream().write("car".toByteArray()) } }
            val remotePort = freePort()
            tunnel(server().port, TunnelForward(remotePort, "127.0.0.8", car.localPort, true)).use { tunnel ->
                tunnel.start()
                assertTrue(waitFor(15_000) { count("SSH_TUNNEL_UP") == 1 })
                // Bytes flow from the server's remote port through the tunnel and out over ENET to
                // the socket on 127.0.0.8.
                val greeting = Socket("127.0.0.1", remotePort).use { String(it.getInputStream().readNBytes(3)) }
                assertEquals("car", greeting)
                assertEquals(Loopback.ip("127.0.0.2"), caller.get(5, TimeUnit.SECONDS))
            }
        }
    }

    /** Names resolve only on the internet network (8): the server is "localhost" at 127.0.0.10 there. */
    @Implements(Network::class)
    class InternetDns : ShadowNetwork() {
        @Implementation
        fun getByName(host: String): InetAddress = if (netId == 8) Loopback.ip("127.0.0.10") else throw UnknownHostException(host)
    }

    @Test
    @Config(shadows = [InternetDns::class])
    fun resolvesTheServerNameOnTheInternetNetwork() {
        tunnel(server(address = "127.0.0.10").port, host = "localhost").use {
            it.start()
            assertTrue(waitFor(15_000) { count("SSH_TUNNEL_UP") == 1 })
        }
    }

    @Test
    fun pinsTheFirstHostKeyUntilItIsForgotten() {
        val first = server()
        tunnel(first.port).use { it.start(); assertTrue(waitFor(15_000) { count("SSH_TUNNEL_UP") == 1 }) }
        first.stop(true)
        // The first contact stored the server's ECDSA P-256 key.
        assertTrue(File(keyDir, "ssh_known_hosts").readText().contains("ecdsa-sha2-nistp256"))

        // A new server on the same port generates a new host key, so the pinned key no longer
        // matches and the tunnel fails without coming up.
        server(first.port)
        tunnel(first.port).use { it.start(); assertTrue(waitFor(15_000) { count("SSH_TUNNEL_FAIL") == 1 }) }
        assertEquals(1, count("SSH_TUNNEL_UP"))

        SshTunnel.forgetHostKey(keyDir)
        tunnel(first.port).use { it.start(); assertTrue(waitFor(15_000) { count("SSH_TUNNEL_UP") == 2 }) }
        // After forgetHostKey the next key is accepted and stored again.
        assertTrue(log.last { it.startsWith("SSH_TUNNEL_HOSTKEY") }.endsWith("stored on first contact"))
    }

    @Test
    fun retriesWhileTheServerRefusesEveryForwardUntilClosed() {
        val refusing = server(forwarding = RejectAllForwardingFilter.INSTANCE)
        tunnel(refusing.port).use { tunnel ->
            tunnel.start()
            // Two failures show that the tunnel retries.
            assertTrue(waitFor(15_000) { count("SSH_TUNNEL_FAIL") == 2 })
        }
        val lines = log.size
        // No new log lines during 3.5 s after close show that closing stops the retries.
        Thread.sleep(3_500)
        assertEquals(lines, log.size)
        assertEquals(0, count("SSH_TUNNEL_UP"))
        assertTrue(log.any { it.startsWith("SSH_TUNNEL_FAIL") && it.endsWith("VPS refused every remote forward") })
    }

    @Test
    fun deviceKeyIsMadeOnceAsOneOpenSshLine() {
        val key = SshTunnel.ensureKey(keyDir).readBytes()
        // A second ensureKey keeps the existing key instead of making a new one.
        assertTrue(key.contentEquals(SshTunnel.ensureKey(keyDir).readBytes()))
        // The public key is a single OpenSSH line: type, base64 body and a fixed comment.
        assertTrue(Regex("ecdsa-sha2-nistp256 [A-Za-z0-9+/=]+ scoc-remoteenet-android").matches(SshTunnel.publicKey(keyDir)))
    }
}
