/*
 * Checks Ipv4 parsing. Only plain dotted quads are accepted, with surrounding spaces trimmed.
 * Lists keep each valid address once, in first-seen order. Invalid tokens are reported once each.
 */
package ro.solvefen.remoteenet.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Ipv4Test {
    @Test
    fun parseAcceptsOnlyPlainDottedQuads() {
        assertEquals("10.0.0.1", Ipv4.parse(" 10.0.0.1 ")?.hostAddress)
        assertEquals("255.255.255.0", Ipv4.parse("255.255.255.0")?.hostAddress)
        // Rejected in turn are a leading zero, an octet over 255, three parts, five parts, an
        // empty part, letters, a minus sign and null.
        for (bad in listOf("010.0.0.1", "256.1.1.1", "10.0.0", "10.0.0.1.5", "10..0.1", "a.b.c.d", "-1.0.0.1", null)) {
            assertNull(bad, Ipv4.parse(bad))
        }
    }

    @Test
    fun listKeepsValidAddressesOnceAndReportsTheRest() {
        // Commas, semicolons, newlines, spaces and tabs all separate tokens, and runs of
        // separators give no empty token.
        val text = "10.0.0.1, 10.0.0.2;;10.0.0.1\n bad 10.0.0.300\tbad"
        assertEquals(listOf("10.0.0.1", "10.0.0.2"), Ipv4.parseList(text).map { it.hostAddress })
        // "bad" appears twice in the text but is reported once.
        assertEquals(listOf("bad", "10.0.0.300"), Ipv4.invalidTokens(text))
    }
}
