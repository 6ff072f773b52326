/*
 * Builds the plan purchase page inside the caller's Column: up to three tier cards with ship
 * drawings, a scrollable row of period chips, a hero card with per-month and total price plus plan
 * features, a coupon field, a red packet hint, and a gold buy button. Taps only write the
 * caller-owned MutableState holders (plan id, period, coupon), while plan and chosen arrive as
 * already-resolved constructor values, so a new selection appears once the page is rebuilt with
 * them. The buy button launches startPurchase on the given scope with the busy, pending-trade, QR
 * and payment-method holders. A pending trade with no payment methods reveals a refresh link that
 * reloads the account and then clears the trade. Prices are integers that are divided by 100 for
 * display.
 */
package cc.hk2026.glasswing.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

/**
 * plan and chosen are snapshots taken when the page is created; the state holders are the only way
 * this page feeds selections back to the caller.
 */
internal class PlansScreenPage(
    private val appState: AppState,
    private val plan: Plan?,
    private val chosen: Period?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val planIdState: MutableState<Int?>,
    private val periodState: MutableState<Period?>,
    private val couponState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val pendingTradeState: MutableState<String?>,
    private val qrContentState: MutableState<String>,
    private val methodsState: MutableState<List<Pair<Int, String>>>,
) {
    /**
     * Takes the caller's ColumnScope so every element below is laid out in that Column, in the
     * order written.
     */
    @Composable
    operator fun invoke(col: ColumnScope) = with(col) {
            NavaHeading("舰级", "每一级都能走全部航线，只是航程长短不同")
            // Only a hint is added when no plans exist; the rest still runs, with an empty tier
            // row and whatever plan the caller passed.
            if (appState.plans.isEmpty()) EmptyText("暂无可购买的套餐，下拉刷新")
            // ── 三档航程：都能走全部航线，差的是航程长短 ──
            val display = appState.plans.take(3)
            // 套餐名按 · / ・ 拆成「船型 + 航程描述」
            fun heroPlanParts(p: Plan) = p.name.split("·", "・")
                .map { it.trim() }.filter { it.isNotEmpty() }
            if (display.isNotEmpty()) {
                // 船图高度按档位递增
                val segH = listOf(32, 42, 54)
                // 底部对齐，船图按档位由小到大
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)
                        .navaGlass(22)
                        .padding(start = 10.dp, top = 18.dp, end = 10.dp, bottom = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    display.forEachIndexed { i, pl ->
                        val on = plan?.id == pl.id
                        // Clamping keeps the index inside segH; display holds at most three plans,
                        // so it maps tiers 0, 1, 2 to heights 32, 42, 54.
                        val h = segH[i.coerceAtMost(segH.lastIndex)]
                        val parts = heroPlanParts(pl)
                        // Picking a tier also clears periodState, so a period chosen under the
                        // previous plan is not carried over.
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                                // 只着色选中区域，不动占位
                                .background(if (on) Nava.goldFill else Color.Transparent)
                                .press { planIdState.value = pl.id; periodState.value = null }
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Widths 64, 84 and 108 pair with heights 32, 42 and 54, keeping every
                            // tier at the 2:1 ratio of NavaShip's 100×50 canvas, so the drawing
                            // grows without stretching.
                            NavaShip(
                                (listOf(64, 84, 108)[i.coerceAtMost(2)]).dp,
                                h.dp,
                                if (on) Nava.gold else Nava.ink3,
                            )
                            // A name with no · or ・ separator yields one part, so the title is the
                            // whole name, and the subtitle falls back to the first period's title,
                            // then to an empty string.
                            Spacer(Modifier.height(6.dp))
                            // 船型当主标题
                            NSerif(parts.firstOrNull() ?: pl.name, 16, if (on) Nava.gold else Nava.ink, maxLines = 1)
                            // 航程描述降为副标题
                            Text(parts.getOrNull(1) ?: pl.periods.firstOrNull()?.title ?: "",
                                color = Nava.ink3, fontSize = 11.sp)
                        }
                    }
                }
            }
            // 周期项水平一排，可横向滑动
            if (plan != null && plan.periods.size > 1) {
                // Chips appear only when the plan has two or more periods; with a single period no
                // chip is shown, and chosen comes solely from the caller.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    plan.periods.forEach { pe ->
                        val sel = chosen == pe
                        // 周卡按「7 天」显示
                        val lbl = if (pe.months == 0 && plan.name.contains("周卡")) "7 天"
                                  else pe.title
                        // Tapping a chip writes periodState; the selected look depends on chosen,
                        // which is the value this page was built with.
                        Text(
                            lbl, color = if (sel) Nava.goldInk else Nava.ink, fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(999.dp))
                                .background(if (sel) Nava.gold else Nava.glass)
                                .border(1.dp, if (sel) Nava.gold else Nava.line14, RoundedCornerShape(999.dp))
                                .press { periodState.value = pe }
                                .padding(horizontal = 14.dp, vertical = 9.dp),
                        )
                    }
                }
            }
            // ── 主 hero ──
            if (plan != null) {
                val parts = heroPlanParts(plan)
                val head = parts.firstOrNull() ?: plan.name
                // The price is 0 when no period is chosen or the plan has no price for it.
                val price = chosen?.let { plan.prices[it] } ?: 0
                // 周卡：套餐名含「周卡」且周期月数为 0
                val isWeekly = chosen?.let { it.months == 0 && plan.name.contains("周卡") } ?: false
                // Saving is compared against the Month price times the months. Example: Month 3000
                // and 12 months priced 30000 give (36000 − 30000) × 100 / 36000 = 16.67, truncated
                // to 16. The result is null with no period, no Month price, or one month or fewer,
                // and takeIf drops 0 or negative savings.
                val savepct: Int? = {
                    val p = plan.prices[Period.Month] ?: 0
                    if (chosen == null || p <= 0 || chosen.months <= 1) null
                    else ((p * chosen.months - price) * 100.0 / (p * chosen.months)).toInt().takeIf { it > 0 }
                }()
                // Order matters: the weekly text wins over savings, multi-month periods without a
                // saving get the generic lump-sum text, and any other chosen period gets the
                // monthly text.
                val planSub = when {
                    isWeekly -> "7 天到期就停，不自动续费"
                    savepct != null -> "比按月付省 $savepct%"
                    chosen != null && chosen.months > 1 -> "一次付清更划算"
                    chosen != null -> "最灵活，按月买"
                    else -> ""
                }
                // 多档位时最后一档标「最多人选」
                val popular = appState.plans.size > 1 && plan.id == appState.plans.last().id
                // The last plan in appState.plans counts as popular only when there is more than
                // one plan; it gets a gold border and the badge below.
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                        .navaGlass(22, if (popular) Nava.goldLine else Nava.line16)
                        .padding(20.dp)
                ) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // 船名衬线，深墨色
                        NSerif(listOfNotNull(head, parts.getOrNull(1)).joinToString(" · "),
                            16, Nava.inkCard, FontWeight.SemiBold)
                        // Months is floored at 1, so a weekly period (months 0) divides by 1 and
                        // shows its full price as the monthly figure. Example: 30000 over 12
                        // months gives 300.0 total and 25.0 per month, shown as "25"; 20000 over
                        // 12 gives 16.67, shown as "16.7".
                        val months = chosen?.months?.takeIf { it > 0 } ?: 1
                        val total = price / 100.0
                        val ap = total / months
                        // 月均价：接近整数时不带小数
                        val perMonth = if (abs(ap - ap.toInt()) < 0.05) ap.toInt().toString()
                            else String.format(Locale.US, "%.1f", ap)
                        // 总价：整数不带小数
                        val totalpay = if (price % 100 == 0) (price / 100).toString()
                            else String.format(Locale.US, "%.2f", total)
                        // 月均价 + 单位
                        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Bottom) {
                            Text(appState.currency + perMonth,
                                style = numStyle(44, Nava.gold), maxLines = 1)
                            Text("/ 月", Modifier.padding(start = 6.dp, bottom = 6.dp),
                                color = Nava.ink2, fontSize = 14.sp)
                        }
                        // 总价小字说明
                        val totalDesc = when {
                            // Uses the same floored months, so a non-weekly zero-month period
                            // falls into the monthly wording.
                            isWeekly -> "7 天共 ${appState.currency}$totalpay"
                            months == 1 -> "按月付 ${appState.currency}$totalpay"
                            else -> "共 ${appState.currency}$totalpay · 一次付清"
                        }
                        Text(totalDesc, Modifier.padding(top = 2.dp),
                            color = Nava.ink2, fontSize = 12.sp)
                        // 副标签：省钱比例或计价说明
                        Text(planSub, Modifier.padding(top = 2.dp),
                            color = Nava.blueText, fontSize = 12.sp)
                        // 分隔虚线
                        DashLine(Nava.line, Modifier.padding(top = 16.dp))
                        // trafficLabel is null when transferGB is null and is dropped by
                        // listOfNotNull; 1000 GB or more reads as unlimited, and the unit is 7
                        // days only when the chosen period has zero months.
                        Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start) {
                            // 套餐参数：流量/设备/限速 + 专线体验
                            val trafficLabel = plan.transferGB?.let { gb ->
                                val n = if (gb >= 1000) "不限" else "${gb.toInt()} GB"
                                "流量 $n / ${if (chosen?.months == 0) "7 天" else "月"}"
                            }
                            // A null device limit is shown as unlimited, and a null speed limit
                            // below likewise shows no cap.
                            val devLabel = "${plan.deviceLimit ?: "不限"} 台设备同时在线"
                            val speedLabel = plan.speedLimit?.let { "$it Mbps 带宽" } ?: "不限速"
                            listOfNotNull(trafficLabel, devLabel, speedLabel, "香港专线中转，晚高峰也顺畅").forEach { f ->
                                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    NavaIcon(Ico.check, Nava.blue, 18.dp, strokeWidth = 2.2f)
                                    Text(f, Modifier.padding(start = 10.dp), color = Nava.ink, fontSize = 14.sp)
                                }
                            }
                        }
                    }
                    // The badge sits in the Box, not the Column, so it overlays the card's
                    // top-right corner instead of taking a row.
                    if (popular) Text("最多人选", Modifier.align(Alignment.TopEnd)
                        .clip(RoundedCornerShape(999.dp)).background(Nava.gold)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                        color = Nava.goldInk, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Edits go straight into couponState, which is also what the button label and
            // startPurchase read.
            GlassField(couponState.value, { couponState.value = it }, "优惠码（选填）",
                modifier = Modifier.padding(horizontal = 20.dp))
            // 红包：仅限年卡，点击切到年卡并填入红包码
            val redPacket = appState.redPacket
            val redPacketCode = appState.redPacketCode
            // The hint needs a red packet code, a red packet with show set, and an endsAt still
            // ahead of now; now is taken in seconds, so endsAt is compared as epoch seconds.
            if (redPacketCode != null) {
                if (redPacket != null && redPacket.show && redPacket.endsAt > System.currentTimeMillis() / 1000) {
                    // The code counts as applied only when the trimmed coupon text matches it
                    // exactly.
                    val applied = couponState.value.trim() == redPacketCode
                    // The tap is handled by RedPacketRowAction, which receives the applied flag,
                    // the red packet, its code and the plan, period and coupon holders.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 22.dp)
                            .press(RedPacketRowAction(applied, redPacket, redPacketCode, planIdState, periodState, couponState)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("🧧", fontSize = 11.sp)
                        TMid(
                            if (applied) "红包已抵扣 · 仅限年卡"
                            else "红包仅限年卡 ¥${redPacket.price / 100} · 点这里切到年卡",
                            11,
                            color = if (applied) Nava.gold else Nava.ink3,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
            }
            // 按钮金额：红包码生效时用红包价
            var pay = if (chosen != null) plan?.prices?.get(chosen) ?: 0 else 0
            // The red packet price replaces the label amount whenever the trimmed coupon equals
            // the code and that price is positive, whichever plan or period is shown; only the
            // label changes here.
            if (appState.redPacketCode != null && appState.redPacketPrice > 0 &&
                couponState.value.trim() == appState.redPacketCode) {
                pay = appState.redPacketPrice
            }
            val shipName = plan?.let { heroPlanParts(it).firstOrNull() ?: it.name } ?: ""
            // Whole amounts drop decimals: 9900 shows as "99", 9950 as "99.50".
            val buttonLabel = if (plan != null && chosen != null) {
                val amount = if (pay % 100 == 0) (pay / 100).toString()
                    else String.format("%.2f", pay / 100.0)
                "以 $shipName 启航 · ${appState.currency}$amount"
            } else "选择周期"
            // The button is enabled only when both plan and chosen are non-null, which the
            // non-null assertions in its handler rely on.
            GoldButton(buttonLabel, busyState.value, plan != null && chosen != null,
                Modifier.padding(horizontal = 20.dp)) {
                // purchase manages busy and shows its own failure message. A trade number with no
                // methods left is what shows the manual refresh link below.
                scope.launch { startPurchase(plan!!, chosen!!, appState, busyState, couponState, pendingTradeState, context, qrContentState, methodsState) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                listOf("支付宝", "USDT", "付款后立即开通").forEach { t ->
                    Text(t, Modifier.padding(horizontal = 8.dp), color = Nava.ink3, fontSize = 12.sp)
                }
            }
            // 已下单但没有可选支付方式时，提供手动刷新入口
            if (pendingTradeState.value != null && methodsState.value.isEmpty()) {
                // The link appears while a trade number exists and no payment methods are listed.
                Text("支付完成后返回 App，点这里刷新会员状态",
                    Modifier.press {
                        // The pending trade is cleared only after refreshAccount returns, so the
                        // link stays visible until the account reload finishes.
                        scope.launch {
                            appState.refreshAccount()
                            pendingTradeState.value = null
                        }
                    }.padding(8.dp),
                    color = Nava.gold, fontSize = 12.sp)
            }
            // Static terms text, shown for every state of the page.
            Text("购买即表示同意《使用条款》与《隐私政策》。虚拟商品开通后不支持退款，如遇问题请联系客服。",
                Modifier.padding(horizontal = 24.dp), color = Nava.ink3, fontSize = 10.sp)
    }
}

/**
 * 线稿船：Ico.shipLine 的路径画在 100×50 的画布上，按 width×height 缩放，只描边。
 */
@Composable
fun NavaShip(width: Dp, height: Dp, color: Color) {
    // remember has no key, so the outline paths are parsed once per composition slot and reused on
    // every redraw.
    val paths = remember { Ico.shipLine.map { PathParser().parsePathString(it).toPath() } }
    Canvas(Modifier.size(width, height)) {
        // Scaling from the top-left maps the 100×50 path space onto the canvas; the 2.4 stroke
        // width is scaled too, so larger ships draw thicker lines.
        scale(size.width / 100f, size.height / 50f, Offset.Zero) {
            paths.forEach { drawPath(it, color, style = Stroke(2.4f, cap = StrokeCap.Round, join = StrokeJoin.Round)) }
        }
    }
}

/**
 * 横向虚线分隔，占满宽度。
 */
@Composable
fun DashLine(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        // Dashes and gaps are both 4dp, drawn as a 1dp line along the vertical center of the
        // 1dp-high canvas.
        val dash = 4.dp.toPx()
        drawLine(color, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)))
    }
}
