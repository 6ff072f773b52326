package cc.hk2026.glasswing.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// 捕获参数后转交给 plansScreen8Action 的回调。
class PlansScreen8Lambda0(
                                val scope: CoroutineScope,
                                val first: MutableState<*>,
                                val id: Int,
                                val s: AppState,
                                val ctx: Context,
                                val second: MutableState<*>,
                                val third: MutableState<*>,
                                val fourth: MutableState<*>
                            ) : () -> Unit {
                                /**
                                 * Arguments go in constructor order. The states are passed as
                                 * holders, so plansScreen8Action sees their values when invoked,
                                 * not when built.
                                 */
                                override operator fun invoke() = plansScreen8Action(scope, first, id, s, ctx, second, third, fourth)
                            }
