/*
 * Runs the same payment check as verifyPayment, but this version is private to this file.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.str

// 查询待支付订单的状态；订单号缺失或请求失败都按未收到付款处理。
private suspend fun verifyPaymentChecked(s: AppState, pendingTrade: MutableState<String?>) {
                        // With no pending trade, the !! throws inside runCatching, so status
                        // becomes null and the not-yet-paid message shows instead of a crash.
                        val status = runCatching {
                            val json = Api.get("user/order/check", mapOf("trade_no" to pendingTrade.value!!))
                            json.str()?.toIntOrNull()
                        }.getOrNull()
                        // On any other status the order stays pending, so the user can check again
                        // later.
                        if (status != 1 && status != 3) { s.show("暂未收到付款，稍后可在「舰长 › 订单记录」查看"); return }
                        pendingTrade.value = null
                        s.show("支付成功，会员已开通")
                        s.refreshAccount(); s.refreshNodes(); s.onPaid()
                    }
