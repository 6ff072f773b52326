/*
 * A tap on a payment-method row becomes a checkout coroutine. PayMethodAction holds the scope,
 * method id, app state, context and shared states. Invoking it calls payMethodAction, which
 * returns at once and launches startCheckout in that scope unless busy holds true. A busy value of
 * false or null both let it start. The states are held with star projections and cast back to
 * concrete types only at launch.
 */
package cc.hk2026.glasswing.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 捕获参数后转交给 payMethodAction 的回调。
class PayMethodAction(
                                val scope: CoroutineScope,
                                val busy: MutableState<*>,
                                val id: Int,
                                val s: AppState,
                                val ctx: Context,
                                val pendingTrade: MutableState<*>,
                                val qrContent: MutableState<*>,
                                val methods: MutableState<*>
                            ) : () -> Unit {
                                /**
                                 * Arguments go in constructor order. The states are passed as
                                 * holders, so payMethodAction sees their values when invoked,
                                 * not when built.
                                 */
                                override operator fun invoke() = payMethodAction(scope, busy, id, s, ctx, pendingTrade, qrContent, methods)
                            }

/**
 * 支付方式行的点击：用这一种支付方式为待支付订单结账。
 */
@Suppress("UNCHECKED_CAST")
internal fun payMethodAction(scope: CoroutineScope, busy: MutableState<*>, id: Int, s: AppState, ctx: Context, pendingTrade: MutableState<*>, qrContent: MutableState<*>, methods: MutableState<*>) {
    // 忙碌时忽略点击，避免重复下单
    if (busy.value != true) {
        // The coroutine belongs to the caller's scope, so cancelling that scope also cancels a
        // checkout that is still running.
        scope.launch {
            // These casts are unchecked, so a state of another type fails where its value is used,
            // not here.
            startCheckout(id, s, ctx, pendingTrade as MutableState<String?>, busy as MutableState<Boolean>,
                qrContent as MutableState<String>, methods as MutableState<List<Pair<Int, String>>>)
        }
    }
}
