/*
 * Builds the diagnostics web pages. The app hands every log line to record, which keeps the most
 * recent ones; response turns a GET path into a whole HTTP/1.1 response for the servers that
 * carry the pages, such as ZtDiagnosticsServer.
 */
package ro.solvefen.remoteenet

import java.util.ArrayDeque

object DiagnosticsHttpServer {
    private const val MAX_LINES = 300
    private val lines = ArrayDeque<String>()

    /** The log sink: keeps the last [MAX_LINES] lines, oldest dropped first. */
    fun record(line: String) {
        synchronized(lines) {
            lines.addLast(line)
            if (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    /** "/" is the diagnostics page for [audience], with the recent log lines, newest last. */
    fun response(path: String, audience: String): ByteArray {
        if (path.substringBefore('?') != "/") return http(404, "Not Found", "text/plain; charset=utf-8", "Not found")
        val log = synchronized(lines) { lines.toList() }.joinToString("\n") { escape(it) }
        val page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>RemoteEnet diagnostics</title></head>" +
            "<body><h1>RemoteEnet diagnostics</h1><p>Served to ${escape(audience)}</p><pre>$log</pre></body></html>\n"
        return http(200, "OK", "text/html; charset=utf-8", page)
    }

    fun http(code: Int, reason: String, contentType: String, body: String): ByteArray {
        val content = body.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $code $reason\r\nContent-Type: $contentType\r\n" +
            "Content-Length: ${content.size}\r\nConnection: close\r\n\r\n"
        return head.toByteArray(Charsets.US_ASCII) + content
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
