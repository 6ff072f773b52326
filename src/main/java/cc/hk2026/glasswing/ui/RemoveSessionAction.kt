package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Carries the index i with the captured values, so runRemoveSessionAction runs as a
 * no-argument lambda.
 */
class RemoveSessionAction(
    val scope: CoroutineScope,
    val list: MutableState<*>,
    val i: Int,
    val busy: MutableState<*>,
    val appState: AppState,
) : () -> Any? {
    override fun invoke(): Any? {
        return runRemoveSessionAction(scope, list, i, busy, appState)
    }
}
