/*
 * Holds one order's trade number, total, status code, optional timestamp and plan name, and
 * derives a display label from the status.
 */
package cc.hk2026.glasswing.core

data class Order(
    val tradeNo: String,
    val total: Int,
    val status: Int,
    val createdAt: Long?,
    val planName: String?
) {
    /**
     * Codes 0 to 4 each map to a label; any other code falls back to the last label.
     */
    val statusText: String
        get() = when (status) {
            0 -> "待支付"
            1 -> "开通中"
            2 -> "已取消"
            3 -> "已完成"
            4 -> "已折抵"
            else -> "未知"
        }
}
