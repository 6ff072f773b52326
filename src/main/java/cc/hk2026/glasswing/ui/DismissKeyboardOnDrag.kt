package cc.hk2026.glasswing.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs

/**
 * Waits for a press on the Initial pass and calls [hide] once the pointer has
 * been dragged more than 36 px vertically in total. Stops without hiding when
 * the pointer is released or its change is no longer reported.
 */
internal suspend fun AwaitPointerEventScope.dismissKeyboardOnDrag(
    hide: () -> Unit,
) {
    // Initial pass with requireUnconsumed false lets the drag be seen even when a child consumes
    // the press.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var totalDy = 0f
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        // Deltas are summed with sign, so +20 then -10 px totals 10 and does not hide.
        totalDy += change.position.y - change.previousPosition.y
        if (abs(totalDy) > 36f) {
            hide()
            return
        }
        // Checked after the threshold, so movement in the release event still counts.
        if (!change.pressed) return
    }
}
