/*
 * Runs the sign-in form's submit for the current mode and holds busy true until it finishes. The
 * email is lowercased first, so login, register and reset all send the same form of the address.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Api

internal suspend fun authScreenSubmit(state: AppState, busy: MutableState<Boolean>, email: MutableState<String>, mode: MutableState<Int>, password: MutableState<String>, code: MutableState<String>, invite: MutableState<String>) {
    busy.value = true
    val address = email.value.lowercase()
    val m = mode.value
    // 0: login, 1: register, otherwise reset the password
    if (m == 0) {
        state.login(address, password.value)
        busy.value = false
        return
    }
    if (m == 1) {
        state.register(address, password.value, code.value, invite.value)
        busy.value = false
        return
    }
    // Reset calls the API directly. Any failure shows its message, or a fallback text, and the
    // form stays in reset mode.
    val result = runCatching {
        Api.post("passport/auth/forget", mapOf("email" to address, "email_code" to code.value, "password" to password.value))
    }
    if (result.isSuccess) {
        state.show("密码已重设，请登录")
        // Switches the form back to login so the user can sign in with the new password.
        mode.value = 0
    }
    result.exceptionOrNull()?.let { state.show(it.message ?: "重设失败") }
    busy.value = false
}
