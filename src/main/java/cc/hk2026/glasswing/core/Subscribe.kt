/*
 * Builds subscription state from a JSON object and derives usage, plan validity and the unlimited
 * flag. Missing counters default to 0, so an absent transfer_enable makes hasPlan false. expiredAt
 * is compared with the current Unix time in seconds, and a value of zero or below counts as never
 * expiring.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonObject

/** 订阅信息。 */
data class Subscribe(
    val planId: Int?,
    val expiredAt: Long?,
    val u: Long,
    val d: Long,
    val transferEnable: Long,
    val subscribeUrl: String?,
    val resetDay: Int?,
    val planName: String?,
) {
    val used: Long get() = u + d

    /** 是否持有可用套餐（未过期）。 */
    val hasPlan: Boolean
        get() = planId != null && transferEnable > 0 &&
            (expiredAt == null || expiredAt <= 0 || expiredAt > System.currentTimeMillis() / 1000)

    /** 不限量：transfer_enable 不少于 1000 GiB。 */
    val unlimited: Boolean get() = transferEnable >= 1073741824000L

    companion object {
        /**
         * The plan name is read from the nested plan object, not from a top-level field.
         */
        fun from(o: JsonObject) = Subscribe(
            planId = o.int("plan_id"),
            expiredAt = o.long("expired_at"),
            u = o.long("u") ?: 0,
            d = o.long("d") ?: 0,
            transferEnable = o.long("transfer_enable") ?: 0,
            subscribeUrl = o.str("subscribe_url"),
            resetDay = o.int("reset_day"),
            planName = o.obj("plan")?.str("name"),
        )
    }
}
