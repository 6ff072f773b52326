/*
 * Builds a subscription plan from a JSON object, storing a price only for each Period whose key
 * yields a number, and exposes those priced periods in display order.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonObject

data class Plan(
    val id: Int,
    val name: String,
    val transferGB: Double?,
    val deviceLimit: Int?,
    val speedLimit: Int?,
    val prices: Map<Period, Int>
) {
    // One-time purchases (0 months) sort ahead of all recurring periods
    val periods: List<Period>
        get() = Period.entries.filter { prices[it] != null }
            .sortedByDescending { if (it.months == 0) 999 else it.months }

    companion object {
        fun from(o: JsonObject): Plan {
            // A period is kept only when o.num gives a non-null value for its key; toInt
            // truncates, so 9.99 becomes 9.
            val prices = Period.entries.mapNotNull { p -> o.num(p.key)?.let { p to it.toInt() } }.toMap()
            return Plan(
                id = o.int("id") ?: 0,
                name = o.str("name").orEmpty(),
                transferGB = o.num("transfer_enable"),
                deviceLimit = o.int("device_limit"),
                speedLimit = o.int("speed_limit"),
                prices = prices
            )
        }
    }
}
