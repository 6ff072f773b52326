package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState

// 查询待支付订单的状态；订单号缺失或请求失败都按未收到付款处理。与 verifyPayment 是同一件事，交给它做。
private suspend fun verifyPaymentChecked(s: AppState, pendingTrade: MutableState<String?>) = verifyPayment(s, pendingTrade)
