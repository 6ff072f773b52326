package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the focus manager, scope, app state and six states so runFocusedScopedStateAction can be
 * passed as a no-argument lambda.
 */
class FocusedScopedStateAction(
    val focusManager: FocusManager,
    val coroutineScope: CoroutineScope,
    val appState: AppState,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val mutableState3: MutableState<*>,
    val mutableState4: MutableState<*>,
    val mutableState5: MutableState<*>,
    val mutableState6: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return runFocusedScopedStateAction(focusManager, coroutineScope, appState, mutableState, mutableState2, mutableState3, mutableState4, mutableState5, mutableState6)
    }
}
