/*
 * Checks EnetSockets.open on a network whose socket factory throws SecurityException. Each open
 * still returns a socket bound to the given source address. Over two opens, VPN_BLOCKS_ENET is
 * logged only once.
 */
package ro.solvefen.remoteenet.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import ro.solvefen.remoteenet.Loopback
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

@RunWith(RobolectricTestRunner::class)
class EnetSocketsTest {
    /** A network whose socket factory refuses, as Android's does while a VPN is active. */
    private val refusing = ShadowNetwork.newInstance(31).also {
        // Every createSocket overload calls the no-argument one, so whichever overload open uses,
        // it throws.
        shadowOf(it).setSocketFactory(object : SocketFactory() {
            override fun createSocket(): Socket = throw SecurityException("denied")
            override fun createSocket(host: String, port: Int): Socket = createSocket()
            override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = createSocket()
            override fun createSocket(host: InetAddress, port: Int) = createSocket()
            override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = createSocket()
        })
    }

    @Test
    fun fallsBackToAPlainSocketBoundToTheSourceAndWarnsOnce() {
        val log = mutableListOf<String>()
        val source = Loopback.ip("127.0.0.2")
        repeat(2) {
            // use closes each socket, so the second open starts fresh but must not warn again.
            EnetSockets.open(refusing, source, { log += it }).use { assertEquals(source, it.localAddress) }
        }
        assertEquals(1, log.count { it.startsWith("VPN_BLOCKS_ENET") })
    }
}
