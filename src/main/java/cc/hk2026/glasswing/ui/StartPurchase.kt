/*
 * Forwards a purchase of the chosen plan and period to purchase with the same arguments in the
 * same order, suspending until it returns.
 */
package cc.hk2026.glasswing.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.Plan

internal suspend fun startPurchase(plan: Plan, chosen: Period, s: AppState, busy: MutableState<Boolean>, coupon: MutableState<String>, pendingTrade: MutableState<String?>, ctx: Context, qrContent: MutableState<String>, methods: MutableState<List<Pair<Int, String>>>) {
    purchase(plan, chosen, s, busy, coupon, pendingTrade, ctx, qrContent, methods)
}
