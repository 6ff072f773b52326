package cc.hk2026.glasswing.core

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The ways this node has to the internet: the servers of a subscription, chosen
 * by measured dial time, with failures penalised and rank as the tiebreak.
 */
object Ways {
    // Penalty per failed dial, in milliseconds of score.
    const val FLAKY_MS = 400

    // The incumbent holds its lease against anything within this much, so two
    // near-equal ways don't keep trading places.
    const val KEEP_MS = 80

    // Cost per rank position, so earlier entries win near-ties.
    const val RANK_MS = 40

    /** This config with its primary endpoint and Reality keys replaced; serverName
     *  only when the way names one. Unrecognised shape returns the config unchanged. */
    fun outbound(base: JsonObject, w: Way): JsonObject {
        // No settings object means no endpoint can be placed, so the config is returned as given.
        val settings = base.obj("settings") ?: return base
        val endpoint = mapOf("address" to JsonPrimitive(w.host), "port" to JsonPrimitive(w.port))
        // A vnext list is preferred over servers. Only its first entry gets the new endpoint, and
        // the rest are kept in order.
        val list = settings.arr("vnext")?.let { "vnext" to it } ?: settings.arr("servers")?.let { "servers" to it }
        val settings2 = if (list != null) {
            // A first entry that is missing or not an object leaves the whole config untouched.
            val first = list.second.firstOrNull() as? JsonObject ?: return base
            JsonObject(settings + (list.first to JsonArray(listOf(JsonObject(first + endpoint)) + list.second.drop(1))))
        } else {
            // Flat settings are only rewritten when they already carry an address.
            if (settings.str("address") == null) return base
            JsonObject(settings + endpoint)
        }

        // Without streamSettings or realitySettings, only the endpoint changes.
        val stream = base.obj("streamSettings") ?: return JsonObject(base + ("settings" to settings2))
        val reality = stream.obj("realitySettings") ?: return JsonObject(base + ("settings" to settings2))
        val reality2 = JsonObject(reality + mapOf(
            "password" to JsonPrimitive(w.pbk),
            "publicKey" to JsonPrimitive(w.pbk),
            "shortId" to JsonPrimitive(w.sid),
        ) + if (w.sni.isNotEmpty()) mapOf("serverName" to JsonPrimitive(w.sni)) else emptyMap())

        return JsonObject(base + mapOf(
            "settings" to settings2,
            "streamSettings" to JsonObject(stream + ("realitySettings" to reality2)),
        ))
    }

    fun keyOf(outbound: JsonObject): String? {
        val settings = outbound.obj("settings") ?: return null
        // This is the same lookup as outbound: the first vnext or servers entry, else settings
        // itself.
        val endpoint = (settings.arr("vnext") ?: settings.arr("servers"))?.firstOrNull() as? JsonObject ?: settings
        val host = endpoint.str("address") ?: return null
        val port = endpoint.int("port") ?: return null
        return "$host:$port"
    }

    /**
     * Null when untested or when both dials failed. For example, 120 ms at rank 2 with one failure
     * scores 120 + 80 + 400 = 600.
     */
    fun score(t: WayTest?, rank: Int): Int? =
        t?.ms?.let { it + rank * RANK_MS + t.failures * FLAKY_MS }

    /** The way to run: the lowest score, rank breaking ties. [current] holds its lease
     *  while it stays within [KEEP_MS] of the best. Untested ways are never picked. */
    fun pick(ways: List<Way>, tests: Map<String, WayTest>, current: String? = null): Way? {
        // Ways without a score are dropped here, so they can never be picked.
        val ranked = ways.mapNotNull { w -> score(tests[w.key], w.rank)?.let { w to it } }
        val best = ranked.minWithOrNull(compareBy({ it.second }, { it.first.rank })) ?: return null
        // An unset or unscored current way gets no lease.
        val incumbent = ranked.find { it.first.key == current } ?: return best.first
        // For example, incumbent 170 against best 100 keeps the incumbent, since 170 <= 180. At
        // 181 it would lose.
        return if (incumbent.second <= best.second + KEEP_MS) incumbent.first else best.first
    }

    /** The best tested way other than [current], leaving out the keys in [skip]. */
    fun next(ways: List<Way>, tests: Map<String, WayTest>, current: String?, skip: Set<String> = emptySet()): Way? =
        ways.filter { it.key != current && it.key !in skip }
            .mapNotNull { w -> score(tests[w.key], w.rank)?.let { w to it } }
            .minWithOrNull(compareBy({ it.second }, { it.first.rank }))?.first

    /** The ways best first; untested ones last, in rank order. */
    fun ordered(ways: List<Way>, tests: Map<String, WayTest>): List<Way> =
        ways.sortedWith(compareBy({ score(tests[it.key], it.rank) ?: Int.MAX_VALUE }, { it.rank }))

    /** Two TCP dials with a 3 s timeout; the faster time is kept and each failed dial
     *  counted. [prepare] runs on each socket before it connects. */
    fun test(host: String, port: Int, prepare: (Socket) -> Unit = {}): WayTest {
        var ms: Int? = null
        var failures = 0
        repeat(2) {
            // Any exception, including one from prepare, counts as a failed dial.
            val elapsed = runCatching {
                Socket().use { s ->
                    prepare(s)
                    val t0 = System.nanoTime()
                    s.connect(InetSocketAddress(host, port), 3000)
                    // Clamped to at least 1 ms, so a sub-millisecond connect still reads as a
                    // positive time.
                    maxOf(1, ((System.nanoTime() - t0) / 1_000_000).toInt())
                }
            }.getOrNull()
            // ms stays null only when both dials fail. Failures ranges from 0 to 2.
            if (elapsed == null) failures++ else ms = minOf(ms ?: elapsed, elapsed)
        }
        return WayTest(ms, failures)
    }
}
