/*
 * Runs a small HTTP server on the ZeroTier stack. start opens a listening TCP socket and hands it
 * to one daemon thread, which polls for connections and accepts and serves them one at a time.
 * serve reads the request head, passes a GET path to DiagnosticsHttpServer and writes back the
 * bytes it returns, then half-closes the connection. The shared running flag keeps the loop alive;
 * close clears it and waits briefly for the thread, which closes the listening socket as it exits.
 */
package ro.solvefen.remoteenet.zt

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

import ro.solvefen.remoteenet.DiagnosticsHttpServer

/**
 * Serves the diagnostics web pages to ZeroTier members over the node's own overlay sockets.
 * Every GET path is handed to [DiagnosticsHttpServer.response]; other methods get a 405.
 * Listens on all addresses of the ZeroTier stack.
 */
class ZtDiagnosticsServer(private val port: Int = 18768, private val log: (String) -> Unit) : Closeable {
    /**
     * Set only by start and cleared by close; the accept loop checks it after every await timeout.
     */
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null

    fun start(ip: String) {
        check(running.compareAndSet(false, true)) { "ZeroTier diagnostics already started" }
        val fd = ZtNative.tcpListen("0.0.0.0", port, 8)
        if (fd < 0) {
            // Cleared again so that a failed listen leaves the server able to start.
            running.set(false)
            error("ZeroTier diagnostics listen on $port failed (errno ${-fd})")
        }
        thread = Thread({
            val peer = ByteArray(6)
            try {
                while (running.get()) {
                    // The 500 ms wait bounds how long the loop takes to notice close, which fits
                    // inside the 1500 ms join in close.
                    if (ZtNative.await(fd, false, 500) > 0) {
                        val client = ZtNative.accept(fd, peer)
                        if (client >= 0) try { serve(client) } finally { ZtNative.close(client) }
                    }
                }
            } finally { ZtNative.close(fd) }
        }, "scoc-zt-diagnostics").apply { isDaemon = true }.also { it.start() }
        // The ip argument is used only in this log line.
        log("DIAGNOSTICS_WEB_READY · http://$ip:$port · ZeroTier members")
    }

    private fun serve(fd: Int) {
        val req = ByteArray(4096)
        var got = 0
        val headDeadline = System.currentTimeMillis() + 3000
        // Reads until the blank line that ends the head, or until 4096 bytes or 3 seconds; a head
        // cut short by either limit is still parsed below.
        while (System.currentTimeMillis() < headDeadline && got < req.size) {
            if (ZtNative.await(fd, false, 250) <= 0) continue
            val n = ZtNative.recv(fd, req, got, req.size - got)
            when {
                n == ZtNative.TIMEOUT -> continue
                // Zero means the peer closed and a negative value means an error; either way no
                // response is sent.
                n <= 0 -> return
            }
            got += n
            if (String(req, 0, got, Charsets.US_ASCII).contains("\r\n\r\n")) break
        }
        val head = String(req, 0, got, Charsets.US_ASCII)
        // For "GET /status HTTP/1.1" the split gives ["GET", "/status", "HTTP/1.1"], so parts[1]
        // is the path.
        val parts = head.substringBefore("\r\n").split(' ')
        val resp = if (parts.size >= 2 && parts[0] == "GET")
            DiagnosticsHttpServer.response(parts[1], "ZeroTier members")
        else DiagnosticsHttpServer.http(405, "Method Not Allowed", "text/plain; charset=utf-8", "GET only")

        var sent = 0
        val deadline = System.currentTimeMillis() + 5000
        while (sent < resp.size && System.currentTimeMillis() < deadline) {
            val n = ZtNative.send(fd, resp, sent, resp.size - sent)
            when {
                // The send buffer is full, so wait up to 250 ms for writability, still within the
                // overall 5 second limit.
                n == ZtNative.TIMEOUT -> { ZtNative.await(fd, true, 250); continue }
                n < 0 -> return
            }
            sent += n
        }
        // Half-closes so the client sees the end of the response; the accept loop closes the
        // descriptor afterwards.
        ZtNative.shutdownWrite(fd)
    }

    override fun close() {
        running.set(false)
        thread?.join(1500)
        thread = null
    }
}
