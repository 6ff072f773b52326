package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Carries the index i with the captured values, so runIndexedScopedStateAction runs as a
 * no-argument lambda.
 */
class IndexedScopedStateAction(
    val coroutineScope: CoroutineScope,
    val mutableState: MutableState<*>,
    val i: Int,
    val mutableState2: MutableState<*>,
    val appState: AppState,
) : () -> Any? {
    override fun invoke(): Any? {
        return runIndexedScopedStateAction(coroutineScope, mutableState, i, mutableState2, appState)
    }
}
