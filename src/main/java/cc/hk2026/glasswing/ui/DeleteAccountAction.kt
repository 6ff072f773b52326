/*
 * Renders the account-deletion page: a title, a note that only local credentials are cleared while
 * cloud data needs support verification, a warning that the step cannot be undone in the app, and
 * a red button that runs s.deleteAccount() in a coroutine.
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun DeleteAccountPage(s: AppState) {
    // This scope is tied to the composable, so a deletion still running when the page leaves
    // composition is cancelled along with it.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = {
        T("删除账户", 18, ink = true, weight = 700)
        T("删除后会注销登录并清空本机本地凭证；订单、余额、工单等云端数据仍需通过客服核验后处理。", 12, color = C.ink3)
        Notice("该操作不可在 App 内撤销。", tone = "error")
        Button({ scope.launch { s.deleteAccount() } }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = C.red, contentColor = C.onErr)) { Text("删除并退出") }
    })
}
