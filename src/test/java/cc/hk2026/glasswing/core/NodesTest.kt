/*
 * Checks that NodeParser reads vless share links into nodes and splits country prefixes, and that
 * ConfigBuilder emits the expected outbounds and routing rules. link() builds a reality link whose
 * public key comes from the host and whose name is URL-encoded into the fragment. The shared body
 * holds three links, two of which share a name. The parse test also checks that plain text, padded
 * standard Base64 and unpadded URL-safe Base64 all give equal node lists.
 */
package cc.hk2026.glasswing.core

import java.net.URLEncoder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NodesTest {
    private fun link(host: String, port: Int, name: String) =
        "vless://0f3c7f2e-1b7a-4c55-9d0e-2a9b8c7d6e5f@$host:$port?encryption=none&flow=xtls-rprx-vision" +
            "&security=reality&pbk=PBK-$host&sid=5e1f&sni=www.example.com&fp=chrome&type=tcp#" +
            URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    /**
     * Both JP links carry the same name, which makes the parser number them.
     */
    private val body = listOf(link("jp1.example", 443, "JP 东京"), link("jp2.example", 8443, "JP 东京"),
        link("us.example", 443, "\uD83C\uDDFA\uD83C\uDDF8 洛杉矶")).joinToString("\n")
    /**
     * Tags are matched by node name: "JP 东京" matches both JP nodes, while "US" matches no node's
     * name.
     */
    private val servers = listOf(
        Json.parseToJsonElement("""{"name":"JP 东京","tags":["住宅 IP","流媒体"]}""").jsonObject,
        Json.parseToJsonElement("""{"name":"US","tags":["x"]}""").jsonObject)

    @Test fun parseReadsPlainAndBase64BodiesAndMatchesTagsByName() {
        val nodes = NodeParser.parse(body, servers)
        // An id is the name plus a counter that starts at 1 for each name.
        assertEquals(listOf("JP 东京|1", "JP 东京|2", "\uD83C\uDDFA\uD83C\uDDF8 洛杉矶|1"), nodes.map { it.id })
        val (jp, jp2, us) = nodes
        // The two-letter prefix becomes a lowercase country code, the rest becomes the name, and
        // the region follows from the code.
        assertEquals(listOf("jp", "东京", "亚洲"), listOf(jp.cc, jp.name, jp.region))
        assertEquals(listOf("us", "洛杉矶", "美洲"), listOf(us.cc, us.name, us.region))
        assertEquals(listOf("住宅 IP", "流媒体"), jp2.tags)
        assertTrue(us.tags.isEmpty())
        // host has no port, while endpoint is host:port.
        assertEquals(listOf("jp2.example", "jp2.example:8443"), listOf(jp2.host, jp2.endpoint))
        val reality = jp2.outbound.obj("streamSettings")!!.obj("realitySettings")!!
        assertEquals(listOf("PBK-jp2.example", "5e1f", "www.example.com"),
            listOf(reality.str("publicKey"), reality.str("shortId"), reality.str("serverName")))
        // with no line ways, the node's own endpoint is its one way
        assertEquals(listOf("jp2.example:8443"), jp2.allWays.map { it.key })

        val std = Base64.getEncoder().encodeToString(body.toByteArray())
        val url = Base64.getUrlEncoder().withoutPadding().encodeToString(body.toByteArray())
        // A trailing newline after the Base64 text is tolerated.
        assertEquals(nodes, NodeParser.parse("$std\n", servers))
        assertEquals(nodes, NodeParser.parse(url, servers))
    }

    @Test fun splitCountryTakesCodeOrFlagPrefix() {
        assertEquals("jp" to "东京", NodeParser.splitCountry("JP 东京"))
        // A leading space is trimmed and "|" also works as the separator.
        assertEquals("hk" to "IPLC 01", NodeParser.splitCountry(" HK|IPLC 01"))
        assertEquals("us" to "洛杉矶", NodeParser.splitCountry("\uD83C\uDDFA\uD83C\uDDF8 洛杉矶"))
        // A code with nothing after it gives an empty name.
        assertEquals("sg" to "", NodeParser.splitCountry("SG"))
        // A word with no code or flag prefix gets an empty code and keeps the whole text as the
        // name.
        assertEquals("" to "Japan", NodeParser.splitCountry("Japan"))
        assertEquals("" to "香港 01", NodeParser.splitCountry("香港 01"))
    }

    @Test fun configRoutesSmartDirectGlobalProxiedBackupsAlwaysDirect() {
        val node = NodeParser.parse(body, servers).first()
        // An IP, a hostname and a blank entry; the blank one must yield no rule.
        val backups = listOf("127.0.0.9", "jp2.example", " ")
        fun rules(mode: RouteMode): Pair<JsonObject, List<JsonObject>> {
            val cfg = Json.parseToJsonElement(ConfigBuilder.build(node, mode, backups)).jsonObject
            return cfg to cfg.obj("routing")!!.arr("rules")!!.objects()
        }
        // Collects the ip and domain values of every rule routed to the direct outbound.
        fun List<JsonObject>.directValues() = filter { it.str("outboundTag") == "direct" }
            .flatMap { (it.arr("ip").orEmpty() + it.arr("domain").orEmpty()).map { v -> v.str() } }

        val (cfg, smart) = rules(RouteMode.Smart)
        val outs = cfg.arr("outbounds")!!.objects()
        assertEquals(listOf("proxy", "direct", "block"), outs.map { it.str("tag") })
        assertEquals(listOf("vless", "freedom", "blackhole"), outs.map { it.str("protocol") })
        // The proxy outbound targets the node's own endpoint.
        assertEquals(Ways.keyOf(node.outbound), Ways.keyOf(outs[0]))
        assertEquals(node.outbound.obj("streamSettings"), outs[0].obj("streamSettings"))
        val sd = smart.directValues()
        // IPs are kept as they are and hostnames become "full:" domains; Smart mode also sends
        // private and cn traffic direct.
        assertTrue(sd.containsAll(listOf("127.0.0.9", "full:jp2.example", "geoip:private", "geoip:cn", "geosite:cn")))
        assertFalse(sd.any { it.isNullOrBlank() || it == "full: " })

        val (_, global) = rules(RouteMode.Global)
        val gd = global.directValues()
        assertTrue(gd.containsAll(listOf("127.0.0.9", "full:jp2.example")))
        // Global mode keeps only the backup rules, with no geo lists.
        assertFalse(gd.any { it!!.startsWith("geo") })
        assertTrue(global.all { it.str("outboundTag") == "direct" })   // the rest falls to proxy, the first outbound
    }
}
