/*
 * Draws one form that serves sign-in, sign-up and password reset; the mode index chooses the
 * title, the button label and which fields appear. Field values live in remembered states that are
 * handed once to SubmitAction and SendCodeAction, which read and write them. The button and links
 * only call those actions or change the mode. A countdown state blocks resending the code, and a
 * guest entry appears only when the remote settings turn it on.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 登录 / 注册 / 重设密码（mode 0 / 1 / 2）。
@Composable
fun AuthScreen(s: AppState) {
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf(0) }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val invite = remember { mutableStateOf("") }
    // Null hides the line that says where the code was sent.
    val sentTo = remember { mutableStateOf<String?>(null) }
    // Zero means a code may be sent. The LaunchedEffect is keyed on this value, so each decrement
    // restarts it; that makes 60 tick down to 0 in about 60 s, and then it stops.
    val cooldown = remember { mutableStateOf(0) }
    val guestBusy = remember { mutableStateOf(false) }
    // Signing in outlives this screen: it leaves composition once the token is saved, while the
    // refresh after it still runs, so that work goes to the AppState's scope.
    val submit = remember { SubmitAction(focus, s.viewModelScope, s, busy, email, mode, password, code, invite) }
    // Unlike submit, this runs in the screen's own scope, so its work is cancelled when the screen
    // leaves composition. Both actions are remembered without keys and keep these same state
    // objects.
    val sendCode = remember { SendCodeAction(scope, email, sentTo, s, cooldown) }
    // 60 秒冷却，每秒减一。
    LaunchedEffect(cooldown.value) { if (cooldown.value > 0) { delay(1000); cooldown.value -= 1 } }

    // Every label is picked by indexing a three-item list with m, so mode must stay 0, 1 or 2.
    // Switching modes resets no state, so typed values carry over, such as a password becoming the
    // new password in reset.
    val m = mode.value
    Column(
        Modifier.fillMaxSize().dismissKeyboard().verticalScroll(rememberScrollState()).statusBarsPadding().imePadding()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        NSerif("云舰加速器", 30)
        T(listOf("登录你的账号", "注册新账号", "用邮箱验证码重设密码")[m], 14, color = c.ink3, modifier = Modifier.padding(bottom = 12.dp))
        GlassField(email.value, { email.value = it }, "邮箱", keyboard = KeyboardType.Email)
        if (m != 0) Row(verticalAlignment = Alignment.CenterVertically) {
            GlassField(code.value, { code.value = it }, "邮箱验证码", modifier = Modifier.weight(1f), keyboard = KeyboardType.Number)
            Box(Modifier.width(10.dp))
            // During the countdown the button is dimmed and gets no press modifier, so taps on it
            // do nothing.
            val canSend = cooldown.value == 0
            Box(
                Modifier.height(52.dp).navaGlass(16, shadow = false).alpha(if (canSend) 1f else .5f)
                    .then(if (canSend) Modifier.press { sendCode() } else Modifier).padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { T(if (cooldown.value > 0) "${cooldown.value} 秒后重发" else "发送验证码", 14, FontWeight.SemiBold, color = c.accent) }
        }
        sentTo.value?.let { T("验证码已发送至 $it", 12, color = c.ink3) }
        GlassField(password.value, { password.value = it }, if (m == 2) "新密码" else "密码", secure = true)
        if (m == 1) GlassField(invite.value, { invite.value = it }, "邀请码（选填）")
        // GoldButton drops taps while busy is true, so a second submit can't start while one is
        // marked busy.
        GoldButton(listOf("登录", "注册", "重设密码")[m], busy.value, modifier = Modifier.padding(top = 8.dp), fullWidth = true) { submit() }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            if (m == 0) {
                T("没有账号？去注册", 14, color = c.accent, modifier = Modifier.press { mode.value = 1 }.padding(vertical = 8.dp))
                T("忘记密码", 14, color = c.ink3, modifier = Modifier.press { mode.value = 2 }.padding(vertical = 8.dp))
            } else T("返回登录", 14, color = c.accent, modifier = Modifier.press { mode.value = 0 }.padding(vertical = 8.dp))
        }
        // Hidden when remote is null or the flag isn't true. A tap is skipped while guestBusy is
        // set, and the login runs in the AppState's scope, so it outlives this screen.
        if (s.remote?.guestEnabled == true) TMid(
            if (guestBusy.value) "请稍候…" else "免注册试用", 15, FontWeight.SemiBold, c.ink,
            Modifier.fillMaxWidth().navaGlass(16, shadow = false)
                .press { if (!guestBusy.value) s.viewModelScope.launch { authScreenGuestLogin(s, guestBusy) } }.padding(vertical = 14.dp),
        )
    }
}
