/*
 * Posts the email and password to the login route and returns the JSON reply unchanged.
 */
package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.Api
import kotlinx.serialization.json.JsonElement

internal suspend fun loginRequest(email: String, password: String): JsonElement =
    Api.post("passport/auth/login", mapOf("email" to email, "password" to password))
