package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Bundles the focus manager, scope, app state and six states so runSubmitAction can be
 * passed as a no-argument lambda.
 */
class SubmitAction(
    val focusManager: FocusManager,
    val scope: CoroutineScope,
    val appState: AppState,
    val busy: MutableState<*>,
    val email: MutableState<*>,
    val mode: MutableState<*>,
    val password: MutableState<*>,
    val code: MutableState<*>,
    val invite: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return runSubmitAction(focusManager, scope, appState, busy, email, mode, password, code, invite)
    }
}

/**
 * The sign-in form's submit: clears focus (hiding the keyboard), then runs authScreenSubmit with the
 * six form states in its order (busy, email, mode, password, code, invite).
 */
@Suppress("UNCHECKED_CAST")
internal fun runSubmitAction(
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
