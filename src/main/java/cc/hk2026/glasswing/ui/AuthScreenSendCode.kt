/*
 * Requests a code, and only when sendCode returns true records the address and sets cooldown to
 * 60.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState

internal suspend fun authScreenSendCode(state: AppState, address: String, sentTo: MutableState<String?>, cooldown: MutableState<Int>) {
    if (state.sendCode(address)) {
        sentTo.value = address
        cooldown.value = 60
    }
}
