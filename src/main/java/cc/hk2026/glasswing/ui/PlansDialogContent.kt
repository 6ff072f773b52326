/*
 * Renders the payment-method picker inside a dialog column: a title, a subtitle summarizing the
 * selected plan and period, one pressable row per entry in methods, and a cancel button. Each row
 * passes its method id to PayMethodAction. The action also receives the shared busy, pendingTrade,
 * qrContent and methods states, so all rows drive the same payment state. Cancel clears methods to
 * an empty list.
 */
package cc.hk2026.glasswing.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cc.hk2026.glasswing.core.Fmt
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.Plan

import kotlinx.coroutines.CoroutineScope

/**
 * PlansScreen 的「选择支付方式」对话框内容：一组支付方式行 + 取消。
 */
@Composable
internal fun ColumnScope.PlansDialogContent(
    plan: Plan?,
    chosen: Period?,
    state: AppState,
    methods: MutableState<List<Pair<Int, String>>>,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    pendingTrade: MutableState<String?>,
    qrContent: MutableState<String>,
) {
    DialogTitle("选择支付方式")
    // The summary appears only when both plan and chosen are non-null; otherwise the generic
    // prompt is shown. A period missing from plan.prices is formatted as Fmt.money(0, currency).
    val subtitle = (if (plan != null) {
        chosen?.let { "${plan.name} · ${it.title} · ${Fmt.money(plan.prices[it] ?: 0, state.currency)}" }
    } else null) ?: "选一种方便的方式完成付款"
    DialogText(subtitle)
    // Each pair holds a method id and a display name. The id goes to the press action, while the
    // name drives the label, tint and glyph.
    for ((id, name) in methods.value) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Nava.glass)
                .border(1.dp, Nava.line14, RoundedCornerShape(16.dp))
                .press(PayMethodAction(scope, busy, id, state, context, pendingTrade, qrContent, methods))
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon tile draws the method's tint at 18% alpha behind a glyph in the full tint.
            Box(
                modifier = Modifier.size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(payTint(name).copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) {
                PayGlyph(name, payTint(name))
            }
            // Weight 1f gives the name the remaining width, which pushes the chevron to the row's
            // end.
            TMid(
                name,
                15,
                FontWeight.SemiBold,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                maxLines = 2
            )
            TMid("›", 20, FontWeight.Medium, c.ink3)
        }
    }
    DialogButton(
        "取消",
        Modifier.fillMaxWidth()
            .padding(top = 4.dp)
    ) {
        methods.value = emptyList()
    }
}
