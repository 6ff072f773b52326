/*
 * Models a route and converts it to and from JSON objects. from rejects an object unless host and
 * pbk are non-empty and port is positive, then fills the optional fields with defaults. parse
 * applies from to every array under lines and keeps only groups with at least two valid ways.
 * toJson writes every field back, so a way built by from keeps its values through a round trip.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A single route. */
data class Way(
    val host: String,
    val port: Int,
    val pbk: String,     // public key
    val sid: String,     // short id
    val sni: String,     // SNI presented to the node
    val rank: Int,
    val primary: Boolean,
) {
    /**
     * Identifies a way by endpoint alone, so ways that differ only in pbk, sid, sni or rank share
     * a key.
     */
    val key: String get() = "$host:$port"

    /** Round-trip form of this way. */
    fun toJson(): JsonObject = JsonObject(
        mapOf(
            "host" to JsonPrimitive(host), "port" to JsonPrimitive(port), "pbk" to JsonPrimitive(pbk),
            "sid" to JsonPrimitive(sid), "sni" to JsonPrimitive(sni), "rank" to JsonPrimitive(rank),
            "primary" to JsonPrimitive(primary),
        )
    )

    companion object {
        fun from(o: JsonObject): Way? {
            val host = o.str("host")?.takeIf { it.isNotEmpty() } ?: return null
            val port = o.int("port")?.takeIf { it > 0 } ?: return null
            val pbk = o.str("pbk")?.takeIf { it.isNotEmpty() } ?: return null
            // A missing rank defaults to 9, and primary is true only when bool gives exactly true,
            // so null counts as false.
            return Way(
                host = host,
                port = port,
                pbk = pbk,
                sid = o.str("sid").orEmpty(),
                sni = o.str("sni").orEmpty(),
                rank = o.int("rank") ?: 9,
                primary = o.bool("primary") == true,
            )
        }

        /**
         * `lines.<name>` → `[]way`. Ways that miss a required field are
         * dropped; groups with fewer than two ways are skipped.
         */
        fun parse(data: JsonElement?): Map<String, List<Way>> {
            val lines = (data as? JsonObject)?.obj("lines") ?: return emptyMap()
            return lines.mapNotNull { (wtype, v) ->
                val ways = (v as? JsonArray)
                    ?.mapNotNull { (it as? JsonObject)?.let { obj -> from(obj) } }
                    .orEmpty()
                // The count is taken after invalid entries are dropped: a group of three ways with
                // two invalid ones is skipped.
                if (ways.size < 2) null else wtype to ways
            }.toMap()
        }
    }
}
