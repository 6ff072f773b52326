package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState

internal suspend fun authScreenSendCode(state: AppState, e: String, sentTo: MutableState<String?>, cooldown: MutableState<Int>) {
    // If sending fails, neither the sent address nor the cooldown changes.
    if (state.sendCode(e)) {
        sentTo.value = e
        cooldown.value = 60
    }
}
