/*
 * Renders the change-password form and posts the old and new passwords to user/changePassword. The
 * confirmation field is checked only on the client and is never sent. After success the overlay is
 * closed, a message asks the user to sign in again and s.logout() ends the session. A failure only
 * shows the error message and leaves the fields as typed.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.hk2026.glasswing.core.Api
import kotlinx.coroutines.launch

@Composable
fun PasswordPage(s: AppState) {
    var old by rememberSaveable { mutableStateOf("") }
    var new1 by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun save() {
        busy = true
        runCatching { Api.post("user/changePassword", mapOf("old_password" to old, "new_password" to new1)) }
            .onSuccess {
                s.overlay = null
                s.show("密码已修改，请重新登录")
                s.logout()
            }
            .onFailure { s.show(it.message ?: "修改失败") }
        busy = false
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = {
        LabeledField("原密码", old, { old = it }, true)
        LabeledField("新密码", new1, { new1 = it }, true)
        LabeledField("确认新密码", confirm, { confirm = it }, true)
        Button({ scope.launch { save() } }, Modifier.fillMaxWidth(), enabled = !busy && old.isNotBlank() && new1.length >= 8 && new1 == confirm, shape = RoundedCornerShape(8.dp), content = { Text(if (busy) "提交中..." else "更新密码") })
    })
}
