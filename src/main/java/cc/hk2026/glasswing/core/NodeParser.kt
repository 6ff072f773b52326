/*
 * Turns a subscription body into nodes. The body is decoded, each share link becomes an outbound
 * through Xray.outbounds, and only outbounds with both a tag and a key from Ways.keyOf are kept.
 * Tags come from the server entry of the same name.
 */
package cc.hk2026.glasswing.core

import java.util.Base64
import kotlinx.serialization.json.JsonObject

/** 订阅内容 → 节点列表。 */
object NodeParser {
    /**
     * [body] 为 base64 或明文的分享链接，一行一条，经 Xray.outbounds 转成 outbound；
     * 标签取 user/server/fetch 里同名的条目。同名链接按出现顺序编号，id 为「链接名|序号」。
     */
    fun parse(body: String, servers: List<JsonObject>): List<Node> {
        val tags = servers.associate { (it.str("name") ?: "") to it.arr("tags")?.mapNotNull { t -> t.str() }.orEmpty() }
        val seen = mutableMapOf<String, Int>()
        return Xray.outbounds(decode(body)).mapNotNull { ob ->
            val line = ob.str("tag") ?: return@mapNotNull null
            val key = Ways.keyOf(ob) ?: return@mapNotNull null
            // merge returns the updated count, so two links named A become A|1 and A|2.
            val n = seen.merge(line, 1, Int::plus)
            val (cc, name) = splitCountry(line)
            Node("$line|$n", name.ifEmpty { line }, cc, tags[line].orEmpty(), key.substringBeforeLast(':'), ob, key)
        }
    }

    /** 明文（含 "://"）原样返回；否则按 base64（标准或 URL 安全，可无填充）解码，解不开也原样返回。 */
    private fun decode(body: String): String {
        val t = body.trim()
        if ("://" in t) return t
        // Swapping '-' and '_' back lets URL-safe text decode, and the MIME decoder skips
        // characters outside the alphabet, such as line breaks.
        return runCatching { String(Base64.getMimeDecoder().decode(t.replace('-', '+').replace('_', '/'))) }.getOrDefault(t)
    }

    /**
     * 名称 → (小写国家代码, 其余部分)：开头的国旗 emoji 或两个字母加分隔符，
     * 如 "JP 东京" → ("jp", "东京")；没有时国家代码为空，其余为整个名称。
     */
    fun splitCountry(name: String): Pair<String, String> {
        val t = name.trim()
        val cps = t.codePoints().toArray()
        if (cps.size >= 2 && cps[0] in 0x1F1E6..0x1F1FF && cps[1] in 0x1F1E6..0x1F1FF) {
            val cc = charArrayOf('a' + (cps[0] - 0x1F1E6), 'a' + (cps[1] - 0x1F1E6)).concatToString()
            return cc to String(cps, 2, cps.size - 2).trim()
        }
        // Two letters must be followed by a separator or end the name, so "Japan" gives ("",
        // "Japan") and a lone "JP" gives ("jp", "").
        val m = Regex("^([A-Za-z]{2})(?:[\\s|·_-]+(.*))?$").find(t) ?: return "" to t
        return m.groupValues[1].lowercase() to m.groupValues[2].trim()
    }
}
