/*
 * Lets the user redeem a gift card code by posting the trimmed code to user/gift-card/redeem. On
 * success it shows a message, refreshes account and node data through AppState, then clears the
 * overlay to close the page. Any exception from the call is caught by runCatching and its message,
 * or a fallback, is shown instead. busy blocks a second submit while a request is in flight.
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
fun RedeemPage(s: AppState) {
    var code by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun redeem() {
        busy = true
        // Trimming lets pasted codes with stray spaces through. The button's isNotBlank check
        // means an all-whitespace code is never sent.
        runCatching { Api.post("user/gift-card/redeem", mapOf("code" to code.trim())) }
            .onSuccess { s.show("兑换成功"); s.refreshAccount(); s.refreshNodes(); s.overlay = null }
            .onFailure { s.show(it.message ?: "兑换失败") }
        busy = false
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Notice("兑换会按面板返回结果直接入账，余额型礼品卡兑换后无需再到 Web 端确认。")
        LabeledField("卡密", code, { code = it }, false, placeholder = "请输入卡密")
        Button({ scope.launch { redeem() } }, Modifier.fillMaxWidth(), enabled = !busy && code.isNotBlank(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = C.acc, contentColor = C.onAcc)) {
            Text(if (busy) "兑换中..." else "立即兑换")
        }
    }
}
