/*
 * Asks the MGU for its IPv4 address over HSFZ. read opens a socket through EnetSockets, sends one
 * frame from buildFrame, then reassembles incoming bytes into frames. The UDS payload of each
 * MGU-to-tester frame goes to parseIp. Any exception, closed stream, bad length or full buffer
 * ends in null with a log line.
 */
package ro.solvefen.remoteenet.network

import android.net.Network
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

// HSFZ over TCP 6801. PNet is the length of UDS+2 (big-endian). Frame is
// PNet \0\1 src dst + UDS. Logical addresses: tester 0xF4 → MGU 0x63.
// MGU IP request 22 17 2A; positive response 62 17 2A 00 <IPv4>.
object MguReader {
    const val ENET_PORT = 6801
    private const val TESTER = 0xF4; private const val MGU = 0x63
    private const val MAX_FRAME = 1_048_576
    private val request = byteArrayOf(0x22, 0x17, 0x2A)
    private val positive = byteArrayOf(0x62, 0x17, 0x2A, 0x00)

    /**
     * With the default 3-byte request the frame is 11 bytes: length 5, control 0x0001, 0xF4, 0x63,
     * then 22 17 2A.
     */
    fun buildFrame(src: Int = TESTER, dst: Int = MGU, uds: ByteArray = request): ByteArray =
        ByteBuffer.allocate(8 + uds.size).order(ByteOrder.BIG_ENDIAN)
            .putInt(uds.size + 2).putShort(1).put(src.toByte()).put(dst.toByte()).put(uds).array()

    fun parseIp(uds: ByteArray): Inet4Address? {
        // Searches the whole payload for the positive-response prefix. A payload shorter than the
        // prefix makes the range empty, so the result is null.
        val start = (0..uds.size - positive.size).firstOrNull { index ->
            positive.indices.all { uds[index + it] == positive[it] }
        } ?: return null
        // Four address bytes must follow the prefix, so 62 17 2A 00 followed by only three bytes
        // is rejected.
        if (start + positive.size + 4 > uds.size) return null
        return InetAddress.getByAddress(
            uds.copyOfRange(start + positive.size, start + positive.size + 4),
        ) as? Inet4Address
    }

    fun read(
        network: Network,
        source: Inet4Address,
        gateway: Inet4Address,
        timeoutMs: Int = 6_000,
        log: (String) -> Unit = {},
    ): Inet4Address? = try {
        EnetSockets.open(network, source, log).use { socket ->
            log("HSFZ socket bound to ENET source ${source.hostAddress}; connecting to ${gateway.hostAddress}:$ENET_PORT")
            // soTimeout makes each blocked read throw after timeoutMs, and the outer catch turns
            // that into null.
            socket.soTimeout = timeoutMs
            socket.connect(InetSocketAddress(gateway, ENET_PORT), timeoutMs)
            log("HSFZ TCP connected to BMW gateway ${gateway.hostAddress}:$ENET_PORT")
            socket.getOutputStream().write(buildFrame())
            socket.getOutputStream().flush()
            log("HSFZ request 22 17 2A sent; waiting up to ${timeoutMs}ms for MGU response")
            val buffer = ByteArrayOutputStream()
            val block = ByteArray(4096)
            while (buffer.size() < MAX_FRAME) {
                val count = socket.getInputStream().read(block)
                if (count < 0) {
                    log("HSFZ gateway closed connection before MGU IP response")
                    break
                }
                log("HSFZ received $count bytes from gateway")
                buffer.write(block, 0, count)
                var bytes = buffer.toByteArray(); var offset = 0
                // Six bytes hold the length and control fields; the loop parses every whole frame
                // the buffer holds.
                while (bytes.size - offset >= 6) {
                    val pnet = ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.BIG_ENDIAN).int
                    // A length under 2 could not cover the src and dst bytes read below, so the
                    // frame is treated as corrupt.
                    if (pnet !in 2..MAX_FRAME) {
                        log("HSFZ invalid frame length: $pnet")
                        return@use null
                    }
                    // PNet counts src, dst and UDS, so the full frame is PNet plus the 6 header
                    // bytes; for the request frame, 5 + 6 = 11.
                    val frameSize = pnet + 6
                    // A partial frame waits for the next read.
                    if (bytes.size - offset < frameSize) break
                    val control = ((bytes[offset + 4].toInt() and 0xFF) shl 8) or
                        (bytes[offset + 5].toInt() and 0xFF)
                    val src = bytes[offset + 6].toInt() and 0xFF
                    val dst = bytes[offset + 7].toInt() and 0xFF
                    val uds = bytes.copyOfRange(offset + 8, offset + frameSize)
                    // Frames with another control word or direction are skipped. A matching frame
                    // without the address is logged, and parsing continues.
                    if (control == 1 && src == MGU && dst == TESTER) {
                        parseIp(uds)?.let { return@use it }
                        log("HSFZ response received but UDS 62 17 2A did not contain a valid IPv4 address")
                    }
                    offset += frameSize
                }
                // Consumed frames are dropped so that only a trailing partial frame stays
                // buffered.
                if (offset > 0) {
                    val remaining = bytes.copyOfRange(offset, bytes.size)
                    buffer.reset(); buffer.write(remaining)
                }
            }
            null
        }
    } catch (exception: Exception) {
        log("HSFZ MGU IP query failed: ${exception.javaClass.simpleName}: ${exception.message}")
        null
    }

    /**
     * Checks whether a TCP connection to the given port can be completed;
     * the socket is closed right away and no bytes are sent.
     */
    fun isPortOpen(
        network: Network,
        source: Inet4Address,
        ip: Inet4Address,
        port: Int = 22,
        timeoutMs: Int = 2_000,
        log: (String) -> Unit = {},
    ): Boolean = try {
        // use closes the socket at once; a connect failure or timeout surfaces as an exception and
        // becomes false.
        EnetSockets.connect(network, source, ip, port, timeoutMs, log).use { true }
    } catch (exception: Exception) {
        log("MGU SSH port probe failed: ${exception.javaClass.simpleName}: ${exception.message}")
        false
    }
}
