package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** VPN 服务运行的 Xray 配置。 */
object ConfigBuilder {
    /**
     * 节点的 outbound 作 proxy，另有 direct 与 block；Smart 让内网与中国大陆流量直连，
     * Global 全部走代理。[backups]（各线路入口的主机）始终直连，换线时不绕进隧道。
     */
    fun build(node: Node, mode: RouteMode, backups: List<String>): String {
        val (ips, domains) = backups.filter { it.isNotBlank() }.partition { isIp(it) }
        return buildJsonObject {
            putJsonObject("log") { put("loglevel", "warning") }
            putJsonArray("inbounds") {
                addJsonObject {
                    put("tag", "socks"); put("listen", "127.0.0.1"); put("port", 10808); put("protocol", "socks")
                    putJsonObject("settings") { put("udp", true) }
                    putJsonObject("sniffing") { put("enabled", true); putJsonArray("destOverride") { add("http"); add("tls") } }
                }
            }
            putJsonArray("outbounds") {
                // The added pair replaces any tag the outbound already carries, so the routing
                // rules can always refer to "proxy".
                add(JsonObject(node.outbound + ("tag" to JsonPrimitive("proxy"))))
                addJsonObject { put("tag", "direct"); put("protocol", "freedom") }
                addJsonObject { put("tag", "block"); put("protocol", "blackhole") }
            }
            putJsonObject("routing") {
                put("domainStrategy", "IPIfNonMatch")
                putJsonArray("rules") {
                    if (ips.isNotEmpty()) add(rule("ip", ips, "direct"))
                    // The full: prefix makes each backup domain match only that exact name, not
                    // its subdomains.
                    if (domains.isNotEmpty()) add(rule("domain", domains.map { "full:$it" }, "direct"))
                    if (mode == RouteMode.Smart) {
                        add(rule("ip", listOf("geoip:private", "geoip:cn"), "direct"))
                        add(rule("domain", listOf("geosite:cn"), "direct"))
                    }
                }
            }
        }.toString()
    }

    private fun rule(kind: String, values: List<String>, out: String) = buildJsonObject {
        put("type", "field"); put(kind, JsonArray(values.map { JsonPrimitive(it) })); put("outboundTag", out)
    }

    private fun isIp(h: String) = ':' in h || h.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))
}
