/*
 * Builds a check-in status from a JSON object, tolerating absent or mistyped fields.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonObject

data class CheckinState(
    val eligible: Boolean,
    val canCheckin: Boolean,
    val reason: String?,
    val daysUsed: Int,
    val maxDays: Int,
    val minutes: Int,
    val activeUntil: Long?,
) {
    companion object {
        /**
         * Missing booleans become false, days used defaults to 0, max days to 7 and minutes to 60,
         * while reason and activeUntil stay null.
         */
        fun from(o: JsonObject) = CheckinState(
            eligible = o.bool("eligible") == true,
            canCheckin = o.bool("can_checkin") == true,
            reason = o.str("reason"),
            daysUsed = o.int("days_used") ?: 0,
            maxDays = o.int("max_days") ?: 7,
            minutes = o.int("minutes") ?: 60,
            activeUntil = o.long("active_until"),
        )
    }
}
