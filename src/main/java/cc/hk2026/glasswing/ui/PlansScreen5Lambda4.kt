package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.RedPacket

// 捕获参数后转交给 plansScreen5Action 的回调。
class PlansScreen5Lambda4(
                                val flag: Boolean,
                                val packet: RedPacket,
                                val text: String,
                                val first: MutableState<*>,
                                val second: MutableState<*>,
                                val third: MutableState<*>
                            ) : () -> Unit {
                                /**
                                 * Arguments go in constructor order. The states are passed as
                                 * holders, so plansScreen5Action sees their values at call time.
                                 */
                                override operator fun invoke() = plansScreen5Action(flag, packet, text, first, second, third)
                            }
