/*
 * Turns a tap on the red-packet row into a no-argument callback: RedPacketRowAction holds the
 * packet, its code and three state holders, and invoke forwards them to redPacketRowAction. That
 * function writes the packet's plan id, the yearly period and the code into those holders, so
 * whatever reads them sees the offered plan with the code filled in.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.RedPacket

// 捕获参数后转交给 redPacketRowAction 的回调。
class RedPacketRowAction(
                                val applied: Boolean,
                                val packet: RedPacket,
                                val code: String,
                                val planId: MutableState<*>,
                                val period: MutableState<*>,
                                val coupon: MutableState<*>
                            ) : () -> Unit {
                                /**
                                 * Arguments go in constructor order. The states are passed as
                                 * holders, so redPacketRowAction sees their values at call time.
                                 */
                                override operator fun invoke() = redPacketRowAction(applied, packet, code, planId, period, coupon)
                            }

/**
 * 红包行的点击（applied 表示红包码已生效，后三个依次是套餐、周期、优惠码）。
 */
@Suppress("UNCHECKED_CAST")
internal fun redPacketRowAction(applied: Boolean, packet: RedPacket, code: String, planId: MutableState<*>, period: MutableState<*>, coupon: MutableState<*>) {
    // An already applied code leaves all three states untouched, so tapping the row again changes
    // nothing.
    if (!applied) {
        (planId as MutableState<Int?>).value = packet.planId
        (period as MutableState<Period?>).value = Period.Year
        (coupon as MutableState<String>).value = code
    }
}
