/*
 * Builds a UserInfo from a JSON object, defaulting to an empty email and a zero balance while
 * expiredAt stays null when absent.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonObject

data class UserInfo(
    val email: String,
    val balance: Int,
    val expiredAt: Long?,
) {
    companion object {
        fun from(o: JsonObject) = UserInfo(
            email = o.str("email").orEmpty(),
            balance = o.int("balance") ?: 0,
            expiredAt = o.long("expired_at"),
        )
    }
}
