/*
 * Validates user-entered IPv4 text. tokens splits a list on commas, semicolons and whitespace, and
 * parse checks each dotted quad. parseList and invalidTokens then sort the tokens into usable
 * addresses and rejected strings.
 */
package ro.solvefen.remoteenet.network

import java.net.Inet4Address
import java.net.InetAddress

object Ipv4 {
    private val separators = charArrayOf(',', ';', ' ', '\n', '\r', '\t')

    /**
     * Parses dotted IPv4 with 0-255 octets and no leading zeros, then returns
     * a byte-backed address so InetAddress does not perform a DNS lookup.
     */
    fun parse(value: String?): Inet4Address? {
        val candidate = value?.trim().orEmpty()
        val octets = candidate.split('.')
        // Exactly four dot-separated parts are required, so "10.0.0" or "10.0.0.1.5" gives null.
        if (octets.size != 4) return null
        val bytes = ByteArray(4)
        for (index in octets.indices) {
            val octet = octets[index]
            if (octet.isEmpty() || octet.length > 3) return null
            if (octet.length > 1 && octet[0] == '0') return null
            val value = octet.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            bytes[index] = value.toByte()
        }
        return InetAddress.getByAddress(bytes) as? Inet4Address
    }

    /**
     * Consecutive separators leave empty pieces, which the filter drops.
     */
    fun tokens(value: String?): List<String> = value.orEmpty()
        .split(*separators)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /**
     * Duplicates collapse, keeping first-seen order.
     */
    fun parseList(value: String?): List<Inet4Address> = tokens(value)
        .mapNotNull { parse(it) }
        .distinct()

    fun invalidTokens(value: String?): List<String> = tokens(value)
        .filter { parse(it) == null }
        .distinct()
}
