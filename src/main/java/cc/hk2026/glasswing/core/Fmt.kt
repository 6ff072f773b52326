/*
 * Formats cent amounts behind a currency prefix and turns an epoch-seconds expiry into whole days
 * left.
 */
package cc.hk2026.glasswing.core

import java.util.Locale

/** 金额与到期的显示格式。 */
object Fmt {
    /** 分 → 带货币符号的金额；整元不带小数，2990 → "¥29.9"，3000 → "¥30"。 */
    fun money(cents: Int, currency: String): String =
        currency + if (cents % 100 == 0) "${cents / 100}"
        else String.format(Locale.US, "%.2f", cents / 100.0).trimEnd('0')

    /** 到期时间（秒）距今的整天数；没有到期时间为 null，已过期为 0。 */
    fun daysLeft(expiredAt: Long?): Int? {
        if (expiredAt == null || expiredAt <= 0) return null
        val left = expiredAt - System.currentTimeMillis() / 1000
        // Division truncates, so 129600 s (1.5 days) left shows as 1, and anything under a day
        // shows as 0.
        return if (left <= 0) 0 else (left / 86400).toInt()
    }
}
