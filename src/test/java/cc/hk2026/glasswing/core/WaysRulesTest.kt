/*
 * Checks how Ways scores a line's alternative endpoints and chooses among them, how it rewrites an
 * outbound to a chosen way and reads its key, and how Way.parse validates lines. way() builds a
 * way on port 443 with keys derived from its host; rank 0 is the primary. The numbers here fit a
 * score of latency plus 40 per rank plus 400 per failure, with no score when latency is unknown.
 * The current way is kept while its score stays within 80 of the best.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class WaysRulesTest {
    /**
     * Only the rank-0 way is marked primary.
     */
    private fun way(host: String, rank: Int, sni: String = "") = Way(host, 443, "pbk-$host", "sid-$host", sni, rank, rank == 0)
    private val a = way("a.example", 0)
    private val b = way("b.example", 1)
    private val c = way("c.example", 2)
    private val ways = listOf(a, b, c)
    private fun json(s: String) = Json.parseToJsonElement(s).jsonObject

    @Test fun scoreAddsRankAndFailurePenalties() {
        // 120 + 2×40 + 1×400 = 600.
        assertEquals(600, Ways.score(WayTest(120, 1), 2))
        assertNull(Ways.score(WayTest(null, 2), 0))
        assertNull(Ways.score(null, 0))
    }

    @Test fun pickTakesLowestScoreAndKeepsIncumbentWithinLease() {
        // a: 100, b: 30 + 40 = 70, c untested
        val t = mapOf(a.key to WayTest(100, 0), b.key to WayTest(30, 0))
        assertEquals(b, Ways.pick(ways, t))
        // Here 151 is more than 70 + 80 = 150, so the lease ends and b takes over.
        assertEquals(a, Ways.pick(ways, t, current = a.key))        // 100 <= 70 + 80
        assertEquals(b, Ways.pick(ways, t + (a.key to WayTest(151, 0)), current = a.key))
        assertEquals(b, Ways.pick(ways, t, current = c.key))        // untested current has no lease
        assertEquals(b, Ways.pick(ways, t + (a.key to WayTest(10, 1))))  // 410: the failure costs it
        // a is 41 + 0 and b is 1 + 40, a tie that the lower rank wins.
        assertEquals(a, Ways.pick(ways, mapOf(a.key to WayTest(41, 0), b.key to WayTest(1, 0))))  // tie → rank
        assertNull(Ways.pick(ways, emptyMap()))
    }

    @Test fun nextSkipsCurrentAndSkippedAndOrderedPutsUntestedLast() {
        val t = mapOf(a.key to WayTest(100, 0), b.key to WayTest(30, 0), c.key to WayTest(500, 0))
        // With b current, a (100) beats c (500 + 80 = 580).
        assertEquals(a, Ways.next(ways, t, current = b.key))
        assertEquals(c, Ways.next(ways, t, current = b.key, skip = setOf(a.key)))
        // c is untested and a is skipped, so nothing is left.
        assertNull(Ways.next(ways, t - c.key, current = b.key, skip = setOf(a.key)))
        // Ordered by score: b 70, a 100, c 580.
        assertEquals(listOf(b, a, c), Ways.ordered(ways, t))
        // Tested ways come first; the untested follow in rank order whatever the input order.
        assertEquals(listOf(b, a, c), Ways.ordered(listOf(c, a, b), mapOf(b.key to WayTest(5, 0))))
    }

    @Test fun outboundReplacesFirstEndpointAndRealityKeys() {
        val base = json("""{"tag":"x","protocol":"vless","settings":{"vnext":[
            {"address":"old.example","port":1,"users":[{"id":"u"}]},{"address":"keep.example","port":2}]},
            "streamSettings":{"security":"reality","realitySettings":{"publicKey":"old","shortId":"o","serverName":"sni.example","fingerprint":"chrome"}}}""")
        // Only the first vnext entry takes the way's host and port, and its users are kept.
        val out = Ways.outbound(base, a)
        val vnext = out["settings"]!!.jsonObject.arr("vnext")!!.objects()
        assertEquals(listOf("a.example", "keep.example"), vnext.map { it.str("address") })
        assertEquals(443, vnext[0].int("port"))
        assertEquals("u", vnext[0].arr("users")!!.objects()[0].str("id"))
        val r = out.obj("streamSettings")!!.obj("realitySettings")!!
        assertEquals(listOf("pbk-a.example", "sid-a.example", "sni.example", "chrome"),
            listOf(r.str("publicKey"), r.str("shortId"), r.str("serverName"), r.str("fingerprint")))
        // A way with an SNI replaces serverName; with an empty SNI the base value stays.
        assertEquals("x.example", Ways.outbound(base, way("a.example", 0, sni = "x.example"))
            .obj("streamSettings")!!.obj("realitySettings")!!.str("serverName"))
        assertEquals("a.example:443", Ways.keyOf(out))
        assertEquals("old.example:1", Ways.keyOf(base))

        // A "servers" list is read and rewritten like "vnext".
        val servers = json("""{"settings":{"servers":[{"address":"s.example","port":8443}]}}""")
        assertEquals("s.example:8443", Ways.keyOf(servers))
        assertEquals("a.example:443", Ways.keyOf(Ways.outbound(servers, a)))
        // An address and port sitting directly in settings also form a key.
        assertEquals("f.example:80", Ways.keyOf(json("""{"settings":{"address":"f.example","port":80}}""")))
        val odd = json("""{"protocol":"freedom"}""")
        // With no endpoint to replace, the same object comes back unchanged.
        assertSame(odd, Ways.outbound(odd, a))
        assertNull(Ways.keyOf(odd))
    }

    @Test fun wayParseDropsIncompleteWaysAndSmallGroups() {
        // h3 lacks pbk and h4 has port 0, so both are dropped; US keeps only u1 after the empty
        // host is dropped, and that single-way group is dropped too; "bad" is not a list.
        val lines = Way.parse(json("""{"lines":{
            "JP 东京":[{"host":"h1","port":443,"pbk":"k1","sid":"s","sni":"n","rank":0,"primary":true},
                      {"host":"h2","port":8443,"pbk":"k2"},{"host":"h3","port":443},{"host":"h4","port":0,"pbk":"k"}],
            "US":[{"host":"u1","port":443,"pbk":"k"},{"host":"","port":443,"pbk":"k"}],
            "bad":"x"}}"""))
        assertEquals(setOf("JP 东京"), lines.keys)
        val (w1, w2) = lines.getValue("JP 东京").also { assertEquals(2, it.size) }
        assertEquals(Way("h1", 443, "k1", "s", "n", 0, true), w1)
        // A missing sid or SNI reads as "", a missing rank as 9 and a missing primary flag as
        // false.
        assertEquals(Way("h2", 8443, "k2", "", "", 9, false), w2)
        // A null object, or "lines" given as an array, yields no lines.
        assertTrue(Way.parse(null).isEmpty() && Way.parse(json("""{"lines":[]}""")).isEmpty())
    }
}
