/*
 * Marks the guest button busy while state.guestLogin runs, then clears it.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState

internal suspend fun authScreenGuestLogin(state: AppState, guestBusy: MutableState<Boolean>) {
    guestBusy.value = true
    state.guestLogin()
    guestBusy.value = false
}
