/*
 * Turns a JSON object into a plan offer with its country list. The offer is rejected only when
 * plan_id is absent, and every other field falls back to a default.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

data class ResiOffer(
    val planId: Int,
    val planName: String,
    val monthPrice: Int,
    val capacity: Int,
    val countries: List<ResiCountry>,
) {
    companion object {
        fun from(o: JsonObject): ResiOffer? {
            // Without a plan id the whole offer yields null.
            val id = o.int("plan_id") ?: return null
            // Non-object entries in countries are dropped, and a missing or non-array value gives
            // an empty list; e.g. [{"code":"JP"}, 3] yields one country with empty name and free
            // 0.
            return ResiOffer(
                planId = id,
                planName = o.str("plan_name") ?: "住宅专享",
                monthPrice = o.int("month_price") ?: 0,
                capacity = o.int("capacity") ?: 5,
                countries = (o["countries"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                    ?.map { c ->
                        ResiCountry(c.str("code") ?: "", c.str("name") ?: "", c.int("free") ?: 0)
                    }.orEmpty(),
            )
        }
    }
}
