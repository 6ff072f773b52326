package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.Api
import kotlinx.serialization.json.JsonElement

// Creates an account; the email code and invite code are sent only when non-empty.
internal suspend fun registerRequest(email: String, password: String, emailCode: String, invite: String): JsonElement {
    val body = buildMap {
        put("email", email)
        put("password", password)
        // A blank code is left out as a key rather than sent as an empty string.
        if (emailCode.isNotEmpty()) put("email_code", emailCode)
        if (invite.isNotEmpty()) put("invite_code", invite)
    }
    return Api.post("passport/auth/register", body)
}
