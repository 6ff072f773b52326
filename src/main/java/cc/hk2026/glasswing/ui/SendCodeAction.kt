package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the captured values so the call fits a no-argument lambda; invoke forwards them in order.
 */
class SendCodeAction(
    val scope: CoroutineScope,
    val email: MutableState<*>,
    val sentTo: MutableState<*>,
    val appState: AppState,
    val cooldown: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return runSendCodeAction(scope, email, sentTo, appState, cooldown)
    }
}

/**
 * The sign-in form's send-code button: sends the code through authScreenSendCode, which records the
 * address and starts the cooldown on success. The email is lowercased as authScreenSubmit does, so
 * the code goes to the address the form submits.
 */
@Suppress("UNCHECKED_CAST")
internal fun runSendCodeAction(scope: CoroutineScope, email: MutableState<*>, sentTo: MutableState<*>, appState: AppState, cooldown: MutableState<*>): Job =
    scope.launch { authScreenSendCode(appState, (email.value as String).lowercase(), sentTo as MutableState<String?>, cooldown as MutableState<Int>) }
