// Stand-in for the libXray gomobile core (no registry serves it): the one entry point the app
// calls, LibXray.invoke, answering the same {success, data, error} envelope. Share links are
// parsed for real, pings are real TCP dials, and runXray keeps the checked config as running.
package libXray

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

object LibXray {
    @Volatile private var running: String? = null

    @JvmStatic
    fun invoke(request: String): String = runCatching {
        val req = Json.parseToJsonElement(request).jsonObject
        val payload = req["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when (val m = req["method"]?.jsonPrimitive?.contentOrNull) {
            "convertShareLinksToXrayJson" -> convert(payload.text("text").orEmpty())
            "pingBatch" -> pingBatch(payload)
            "runXray" -> {
                val cfg = payload.text("xrayJson") ?: error("xrayJson missing")
                val outs = runCatching { Json.parseToJsonElement(cfg).jsonObject["outbounds"] }.getOrNull()
                    ?: error("config is not JSON with outbounds")
                if ((outs as? JsonArray).isNullOrEmpty()) error("config has no outbounds")
                // Only the string is stored. Unlike the real Xray core, nothing is started here,
                // so no inbound listens and no traffic passes through the parsed outbounds;
                // stopXray only clears this field.
                running = cfg
                JsonNull
            }
            "stopXray" -> { running = null; JsonNull }
            else -> error("unknown method: $m")
        }
    }.fold(
        { buildJsonObject { put("success", true); put("data", it) } },
        { buildJsonObject { put("success", false); put("error", it.message ?: it.toString()) } },
    ).toString()

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun convert(text: String): JsonObject {
        // A subscription body may come base64-encoded as a whole.
        val body = if ("://" in text) text else runCatching {
            String(Base64.getMimeDecoder().decode(text.trim()))
        }.getOrDefault(text)
        // Lines that are not a link it knows are skipped, as the app expects an empty list for them.
        val outs = body.lines().mapNotNull { runCatching { link(it.trim()) }.getOrNull() }
        return buildJsonObject { put("outbounds", JsonArray(outs)) }
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    /** One share link → one outbound: scheme://user@host:port?query#name. */
    private fun link(line: String): JsonObject? {
        val scheme = line.substringBefore("://").lowercase()
        var rest = line.substringAfter("://")
        val name = decode(rest.substringAfter('#', ""))
        rest = rest.substringBefore('#')
        val q = rest.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to decode(it.substringAfter('=')) }
        rest = rest.substringBefore('?').trimEnd('/')
        val user = decode(rest.substringBeforeLast('@', ""))
        val hp = rest.substringAfterLast('@')
        val host = hp.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        val port = hp.substringAfterLast(':').toInt()
        if (host.isEmpty() || port !in 1..65535) return null
        // Only vless and trojan links yield an outbound. Vmess, shadowsocks and the other schemes
        // that Xray's own share-link parsing accepts fall to the else branch, and their lines are
        // dropped.
        val settings = when (scheme) {
            "vless" -> buildJsonObject {
                put("vnext", buildJsonArray { addJsonObject {
                    put("address", host); put("port", port)
                    put("users", buildJsonArray { addJsonObject {
                        put("id", user); put("encryption", q["encryption"] ?: "none")
                        q["flow"]?.takeIf { it.isNotEmpty() }?.let { put("flow", it) }
                    } })
                } })
            }
            "trojan" -> buildJsonObject {
                put("servers", buildJsonArray { addJsonObject { put("address", host); put("port", port); put("password", user) } })
            }
            else -> return null
        }
        val security = q["security"] ?: if (scheme == "trojan") "tls" else "none"
        return buildJsonObject {
            put("tag", name); put("protocol", scheme); put("settings", settings)
            put("streamSettings", buildJsonObject {
                put("network", q["type"] ?: "tcp"); put("security", security)
                if (security == "reality") put("realitySettings", buildJsonObject {
                    put("publicKey", q["pbk"].orEmpty()); put("shortId", q["sid"].orEmpty())
                    put("serverName", q["sni"].orEmpty()); put("fingerprint", q["fp"] ?: "chrome")
                })
                if (security == "tls") put("tlsSettings", buildJsonObject { put("serverName", q["sni"] ?: host) })
            })
        }
    }

    private fun pingBatch(payload: JsonObject): JsonObject {
        val timeoutMs = ((payload["timeout"] as? JsonPrimitive)?.intOrNull ?: 4) * 1000
        val configs = (payload["configs"] as? JsonArray).orEmpty().map { it.jsonObject }
        val pool = Executors.newFixedThreadPool(configs.size.coerceIn(1, 16))
        try {
            val results = pool.invokeAll(configs.map { c -> Callable { ping(c, timeoutMs) } }).map { it.get() }
            return buildJsonObject { put("results", JsonArray(results)) }
        } finally { pool.shutdown() }
    }

    /** Dials the tagged outbound's first vnext/servers address over TCP. */
    private fun ping(c: JsonObject, timeoutMs: Int): JsonObject = runCatching {
        val outs = Json.parseToJsonElement(c.text("xrayJson") ?: error("xrayJson missing")).jsonObject["outbounds"]!!.jsonArray
        val tag = c.text("outboundTag")
        val ob = outs.map { it.jsonObject }.firstOrNull { tag == null || it.text("tag") == tag } ?: error("no outbound $tag")
        val s = ob["settings"]!!.jsonObject
        val ep = ((s["vnext"] ?: s["servers"]) as? JsonArray)?.firstOrNull()?.jsonObject ?: s
        val host = ep.text("address") ?: error("outbound has no address")
        val port = (ep["port"] as JsonPrimitive).int
        Socket().use { sock ->
            val t0 = System.nanoTime()
            // The delay is only the time to open a TCP connection to the server address, not a
            // request made through the outbound's protocol as the real core's ping measures.
            sock.connect(InetSocketAddress(host, port), timeoutMs)
            maxOf(1L, (System.nanoTime() - t0) / 1_000_000)
        }
    }.fold(
        { buildJsonObject { put("success", true); put("delay", it) } },
        { buildJsonObject { put("success", false); put("error", it.message ?: it.toString()) } },
    )
}
