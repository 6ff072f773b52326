/*
 * A Node pairs one share link's Xray outbound with the entries (ways) of its line, and its derived
 * properties decide how it is used. via picks a way by key. activeOutbound rewrites the outbound
 * through Ways.outbound for that way, but only when a way matches and its key differs from the
 * link's own endpoint. When the line has no ways, allWays falls back to one built from the link's
 * own endpoint and Reality settings.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonObject

/**
 * 一个节点：订阅里的一条分享链接（outbound）加上它所在线路的全部入口（ways）。
 * id 为「线路名|序号」，线路名即链接名，也是 app/endpoints 里 `lines.<name>` 的键。
 */
data class Node(
    val id: String,
    val name: String,
    val cc: String,
    val tags: List<String>,
    /** 链接本身的服务器地址。 */
    val host: String,
    val outbound: JsonObject,
    /** 链接本身的入口 "host:port"。 */
    val endpoint: String?,
    val ways: List<Way> = emptyList(),
    /** 当前走的入口 key；null 为链接本身。 */
    val via: String? = null,
    /** 经代理测得的延迟。 */
    val latency: Int? = null,
    /** 入口（中转）的拨号延迟。 */
    val relayMs: Int? = null,
    val chainFailed: Boolean = false,
    val failed: Boolean = false,
) {
    /**
     * Computed on every read from cc through the fixed region lists below.
     */
    val region: String get() = regionOf(cc)

    /** via 所指的入口。 */
    val way: Way? get() = ways.firstOrNull { it.key == via }

    /** 要拨测的全部入口：线路的 ways；没有时为链接本身的入口。 */
    val allWays: List<Way> get() = ways.ifEmpty { listOfNotNull(own()) }

    /** 实际使用的 outbound：走其他入口时换上该入口的地址与密钥。 */
    val activeOutbound: JsonObject
        get() = way?.takeIf { it.key != endpoint }?.let { Ways.outbound(outbound, it) } ?: outbound

    /** 展示用延迟：代理延迟优先，其次入口延迟（链路不通时不展示）。 */
    val shownMs: Int? get() = latency ?: relayMs?.takeUnless { chainFailed }

    /**
     * The endpoint is split at its last ':', so "a.example:443" gives host "a.example" and port
     * 443. A port that isn't a number makes the whole result null, and missing Reality fields
     * become empty strings.
     */
    private fun own(): Way? {
        val key = endpoint ?: return null
        val reality = outbound.obj("streamSettings")?.obj("realitySettings")
        return Way(
            host = key.substringBeforeLast(':'), port = key.substringAfterLast(':').toIntOrNull() ?: return null,
            pbk = reality?.str("publicKey").orEmpty(), sid = reality?.str("shortId").orEmpty(),
            sni = reality?.str("serverName").orEmpty(), rank = 0, primary = true,
        )
    }

    companion object {
        private val regions = listOf(
            "亚洲" to "hk tw mo jp kr sg my th vn ph id in cn kh mn kz tr ae il sa",
            "美洲" to "us ca mx br ar cl co pe",
            "欧洲" to "gb uk de fr nl it es se ch pl ru ua fi no dk ie at be pt cz ro hu gr",
            "大洋洲" to "au nz",
        ).map { (r, ccs) -> r to ccs.split(' ').toSet() }

        /** 国家代码 → 航线分组（亚洲、美洲、欧洲、大洋洲，其余为其他）。 */
        fun regionOf(cc: String): String = regions.firstOrNull { cc.lowercase() in it.second }?.first ?: "其他"

        /** 标签是否属于某个线路类型：标签含类型名即算，不分大小写，如「住宅 IP」属于「住宅」。 */
        fun matches(tag: String, type: String): Boolean = tag.contains(type, ignoreCase = true)
    }
}
