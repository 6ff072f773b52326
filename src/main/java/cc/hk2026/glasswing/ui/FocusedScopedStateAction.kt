package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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

/**
 * The sign-in form's submit: clears focus (hiding the keyboard), then runs authScreenSubmit with the
 * six form states in its order (busy, email, mode, password, code, invite).
 */
@Suppress("UNCHECKED_CAST")
internal fun runFocusedScopedStateAction(
    focusManager: FocusManager, scope: CoroutineScope, appState: AppState,
    busy: MutableState<*>, email: MutableState<*>, mode: MutableState<*>,
    password: MutableState<*>, code: MutableState<*>, invite: MutableState<*>,
): Job {
    focusManager.clearFocus()
    return scope.launch {
        authScreenSubmit(appState, busy as MutableState<Boolean>, email as MutableState<String>, mode as MutableState<Int>,
            password as MutableState<String>, code as MutableState<String>, invite as MutableState<String>)
    }
}
