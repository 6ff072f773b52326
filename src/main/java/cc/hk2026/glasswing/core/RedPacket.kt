/*
 * Parses a promotional offer from a JSON object, replacing each null field with a default so that
 * only code stays nullable.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonObject

data class RedPacket(
    val show: Boolean,
    val code: String?,
    val endsAt: Long,
    val planId: Int,
    val period: String,
    val price: Int,
    val listPrice: Int,
    val title: String,
    val text: String
) {
    companion object {
        fun from(o: JsonObject) = RedPacket(
            show = o.bool("show") == true,
            code = o.str("code"),
            endsAt = o.long("ends_at") ?: 0L,
            planId = o.int("plan_id") ?: 0,
            period = o.str("period") ?: "yearly",
            price = o.int("price") ?: 0,
            listPrice = o.int("list_price") ?: 0,
            title = o.str("title") ?: "恭喜获得新人馈赠",
            text = o.str("text") ?: ""
        )
    }
}
