package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the captured values so the call fits a no-argument lambda; invoke forwards them in order.
 */
class ScopedStateAction(
    val coroutineScope: CoroutineScope,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val appState: AppState,
    val mutableState3: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return runScopedStateAction(coroutineScope, mutableState, mutableState2, appState, mutableState3)
    }
}
