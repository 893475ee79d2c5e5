/*
 * Shared test fixtures. Each role has its own loopback IPv4 address, so a socket can be bound to a
 * chosen source and the code under test can tell allowed peers from others by address. The object
 * also holds the MAC and VIN that CarStandIn is started with. Helpers build the ENET network and
 * vehicle records, send one UDP datagram and wait for a reply, ask for the MGU address over TCP,
 * and poll a condition until a deadline.
 */
package ro.solvefen.remoteenet

import org.robolectric.shadows.ShadowNetwork
import ro.solvefen.remoteenet.network.DiscoveredVehicle
import ro.solvefen.remoteenet.network.EnetNetwork
import ro.solvefen.remoteenet.network.MguReader
import ro.solvefen.remoteenet.stubs.CarStandIn
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/** Loopback addresses of the tests: the phone's ENET address, the car's stand-in, its MGU, peers. */
object Loopback {
    const val MAC = "001A37C0FFEE"
    const val VIN = "WBA00000000000001"
    const val MGU_PORT = 2222
    val phone = ip("127.0.0.1")
    val car = ip("127.0.0.3")
    val mgu = ip("127.0.0.4")
    val peer = ip("127.0.0.5")
    val stranger = ip("127.0.0.6")
    /**
     * No CarStandIn is started here, so calls to this address time out or are refused.
     */
    val silent = ip("127.0.0.9")

    fun ip(text: String) = InetAddress.getByName(text) as Inet4Address

    /**
     * Starts CarStandIn on the car address with the loopback broadcast, MAC, VIN and MGU address
     * and port; the caller must close it.
     */
    fun startCar(): CarStandIn = CarStandIn.start("127.0.0.3", "127.255.255.255", MAC, VIN, "127.0.0.4", MGU_PORT)

    /**
     * The network is ShadowNetwork 7, which the other tests also use directly, with prefix 8 on
     * interface lo.
     */
    fun enet(source: Inet4Address = phone) = EnetNetwork(ShadowNetwork.newInstance(7), source, 8, "lo")

    fun vehicle(ip: Inet4Address = car) = DiscoveredVehicle(ip, MAC, VIN, enet())

    /** Sends [payload] from [from] to [to]; the first datagram back, or null after [timeoutMs]. */
    fun udp(from: Inet4Address, to: InetSocketAddress, payload: ByteArray, timeoutMs: Int = 2000): DatagramPacket? =
        DatagramSocket(InetSocketAddress(from, 0)).use { socket ->
            socket.soTimeout = timeoutMs
            socket.send(DatagramPacket(payload, payload.size, to))
            // A reply longer than 2048 bytes is cut to the buffer size.
            val reply = DatagramPacket(ByteArray(2048), 2048)
            try {
                socket.receive(reply)
                reply
            } catch (_: SocketTimeoutException) {
                null
            }
        }

    /**
     * data is the whole 2048-byte buffer, so only offset through offset + length is copied.
     */
    fun payload(packet: DatagramPacket) = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)

    /** Sends the MGU IP request over [socket] and returns the 16-byte answer frame. */
    fun askMgu(socket: Socket): ByteArray {
        socket.soTimeout = 5000
        socket.getOutputStream().write(MguReader.buildFrame())
        // readFully blocks until all 16 bytes arrive; a silent peer throws SocketTimeoutException
        // after 5 s, and a closed one throws EOFException.
        return ByteArray(16).also { DataInputStream(socket.getInputStream()).readFully(it) }
    }

    /**
     * Checks every 50 ms and returns true as soon as [condition] holds; with the 5000 ms default
     * that is about 100 checks before it returns false.
     */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(50)
        }
        return true
    }
}
