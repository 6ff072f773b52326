/*
 * Asks the server once for the pending order's status and, when it is paid, clears the order and
 * refreshes account and nodes.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.str

// 查询待支付订单的状态；没有订单号时不发请求。
internal suspend fun verifyPayment(s: AppState, pendingTrade: MutableState<String?>) {
    // 只有状态 1 或 3 算支付成功。
    val status = pendingTrade.value?.let {
        // A failed request, missing string or unparsable number all become null, which counts as
        // unpaid.
        runCatching { Api.get("user/order/check", mapOf("trade_no" to it)).str()?.toIntOrNull() }.getOrNull()
    }
    if (status != 1 && status != 3) { s.show("暂未收到付款，稍后可在「舰长 › 订单记录」查看"); return }
    pendingTrade.value = null
    s.show("支付成功，会员已开通")
    s.refreshAccount(); s.refreshNodes(); s.onPaid()
}
