/*
 * Builds the new support ticket form. Subject, urgency and description live in saveable state, and
 * the button posts them to user/ticket/save. On success a confirmation is shown through s.show and
 * done() lets the caller close the form. On failure the exception message, or a fallback, is shown
 * instead. While busy the button is disabled and its label changes, so the form cannot be sent
 * twice.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
fun NewTicket(s: AppState, done: () -> Unit) {
    var subject by rememberSaveable { mutableStateOf("") }
    // level indexes the low/medium/high labels below, and the raw index is what is posted. Tapping
    // the row cycles it 0→1→2→0, since (2 + 1).mod(3) is 0.
    var level by rememberSaveable { mutableStateOf(0) }
    var message by rememberSaveable { mutableStateOf("") }
    // busy uses plain remember rather than rememberSaveable, so after a configuration change it
    // starts at false while the typed fields survive.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun submit() {
        busy = true
        runCatching { Api.post("user/ticket/save", mapOf("subject" to subject, "level" to level, "message" to message)) }
            .onSuccess { s.show("工单已提交，客服会尽快回复"); done() }
            .onFailure { s.show(it.message ?: "提交失败") }
        busy = false
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = {
        LabeledField("主题", subject, { subject = it }, false, placeholder = "简要描述问题")
        Item("紧急度", listOf("低", "中", "高")[level], onClick = { level = (level + 1).mod(3) })
        LabeledField("详细描述", message, { message = it }, false, list = true, placeholder = "请尽量写清楚订单号、节点或报错信息")
        Button({ scope.launch { submit() } }, Modifier.fillMaxWidth(), enabled = !busy && subject.isNotBlank() && message.isNotBlank(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = C.acc, contentColor = C.onAcc), content = { Text(if (busy) "提交中..." else "提交工单") })
    })
}
