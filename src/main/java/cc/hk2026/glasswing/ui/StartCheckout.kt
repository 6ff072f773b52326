/*
 * Hands a checkout to checkout, suspending until it returns, with the payment-method id moved from
 * first to last argument.
 */
package cc.hk2026.glasswing.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun startCheckout(id: Int, s: AppState, ctx: Context, pendingTrade: MutableState<String?>, busy: MutableState<Boolean>, qrContent: MutableState<String>, methods: MutableState<List<Pair<Int, String>>>) {
    checkout(s, ctx, pendingTrade, busy, qrContent, methods, id)
}
