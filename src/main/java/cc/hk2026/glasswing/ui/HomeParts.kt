/*
 * Home and route screen widgets that read AppState and Node values and turn them into Compose
 * layout and Canvas drawing. cardSection builds the connection card from connectedSince, the now
 * ticker and the speed histories, and passes each history to SpeedChart. msColor and NavaSignal
 * map a latency in ms to a colour and a bar count; the port cards and the card header both use
 * them. SlideToStart keeps its own drag offset in state keyed by connected and calls onToggle once
 * a drag passes 80 % of the track.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.hk2026.glasswing.R
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.RedPacket
import java.util.Locale
import kotlin.math.roundToInt

// 首页与航线页的小部件：连接卡、常用目的港、模式切换、滑动开关、pill、延迟信号。

/** 连接卡：当前航线、自 connectedSince 起的航行时长（hh:mm:ss）、下行 / 上行速度与 32 格历史。 */
@Composable
fun cardSection(connected: Boolean, state: AppState, node: Node?, now: MutableState<Long>, modifier: Modifier) {
    // Reading now.value during composition makes the card recompose each time the caller updates
    // that state, which is what advances the duration.
    val since = state.connectedSince
    // 未连接时停在 00:00:00
    val secs = if (connected && since != null) ((now.value - since) / 1000).coerceAtLeast(0) else 0L
    // The horizontal padding comes before navaGlass, so whatever navaGlass draws is inset by 20dp.
    // The 18dp after it pads the content inside.
    Column(modifier.fillMaxWidth().padding(horizontal = 20.dp).navaGlass(24).padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(if (state.smartSelection) "智能航线 · 目的港" else "目的港", 12, color = Nava.ink3, modifier = Modifier.weight(1f))
            NavaSignal(node?.shownMs)
        }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
            // With no node the code shows "—" and the name reads 暂无航线.
            Text(node?.cc?.uppercase() ?: "—", style = numStyle(28, Nava.ink), letterSpacing = 2.sp)
            Spacer(Modifier.width(10.dp))
            NSerif(node?.name ?: "暂无航线", 17, maxLines = 1)
        }
        // Takes the leftover height, so the duration and the charts sit at the bottom of the card.
        Spacer(Modifier.weight(1f))
        T("航行时长", 12, color = Nava.ink3)
        // Example: a gap of 3,725,400 ms gives secs = 3725, which prints 01:02:05. Hours are not
        // wrapped, so 100 hours prints as 100.
        Text(String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs % 3600 / 60, secs % 60),
            style = numStyle(34, if (connected) Nava.ink else Nava.ink3))
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Equal weights split the row evenly between downlink and uplink.
            SpeedChart("下行", state.downSpeed, state.downHistory, Nava.blue, Modifier.weight(1f))
            SpeedChart("上行", state.upSpeed, state.upHistory, Nava.gold, Modifier.weight(1f))
        }
    }
}

// 字节每秒 → KB/s，过千换 MB/s
private fun speedText(bps: Double): String =
    if (bps < 1000 * 1024) String.format(Locale.US, "%.0f KB/s", bps / 1024)
    else String.format(Locale.US, "%.1f MB/s", bps / 1024 / 1024)

/**
 * Draws a speed label over a polyline of the history, where each point's height is proportional to
 * the largest value in the list.
 */
@Composable
private fun SpeedChart(label: String, speed: Double, history: List<Double>, tint: Color, modifier: Modifier) {
    Column(modifier) {
        Row(verticalAlignment = Alignment.Bottom) {
            T(label, 11, color = Nava.ink3)
            Spacer(Modifier.width(6.dp))
            // speedText switches units at 1,024,000 B/s. 512,000 shows 500 KB/s, and 1,024,000
            // already shows 1.0 MB/s, so a four-digit KB figure never appears.
            Text(speedText(speed), style = numStyle(13, Nava.ink), maxLines = 1)
        }
        // 折线按历史里的最大值归一，全零时贴底
        Canvas(Modifier.fillMaxWidth().height(28.dp).padding(top = 4.dp)) {
            // An empty history also falls back to 1.0. In that case no points are added and the
            // path draws nothing.
            val top = history.maxOrNull()?.takeIf { it > 0 } ?: 1.0
            // The divisor is size − 1, so the last point lands on the right edge. For 32 samples
            // the step is width / 31. With zero or one sample the divisor is clamped to 1.
            val step = size.width / (history.size - 1).coerceAtLeast(1)
            val line = Path()
            history.forEachIndexed { i, v ->
                val y = size.height * (1 - (v / top).toFloat())
                if (i == 0) line.moveTo(0f, y) else line.lineTo(i * step, y)
            }
            drawPath(line, tint, style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round))
        }
    }
}

/** 首页常用目的港：点一个即选用它。 */
@Composable
fun portsSection(state: AppState, quick: List<Node>, modifier: Modifier) {
    // An empty list emits nothing, not even the heading.
    if (quick.isEmpty()) return
    Column(modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        T("常用目的港", 12, color = Nava.ink3)
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            quick.forEach { n ->
                val on = !state.smartSelection && state.selectedNodeId == n.id
                Column(
                    Modifier.weight(1f).navaGlass(16, if (on) Nava.gold else Nava.line14, if (on) Nava.goldFill else Nava.glass, false)
                        .press { state.select(n.id) }.padding(12.dp),
                ) {
                    Text(n.cc.uppercase(), style = numStyle(16, Nava.ink), letterSpacing = 1.sp)
                    T(n.name, 12, color = Nava.ink2, maxLines = 1)
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A node without a latency shows "— ms", and msColor then gives the
                        // no-data colour.
                        Text("${n.shownMs ?: "—"} ms", style = numStyle(12, msColor(n.shownMs)), modifier = Modifier.weight(1f))
                        NavaSignal(n.shownMs)
                    }
                }
            }
        }
    }
}

/** 分段选择：选中的一段金色填充。 */
@Composable
fun <V> NavaSegmented(options: List<Pair<V, String>>, selected: V, onSelect: (V) -> Unit, modifier: Modifier) {
    // The row is 44dp tall with 4dp padding, leaving exactly the 36dp each segment uses. Every
    // option gets weight 1f, so all segments are equal in width.
    Row(modifier.fillMaxWidth().height(44.dp).navaGlass(14, shadow = false).padding(4.dp)) {
        options.forEach { (value, label) ->
            val on = value == selected
            Box(
                Modifier.weight(1f).height(36.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (on) Nava.goldFill2 else Color.Transparent).press { onSelect(value) },
                contentAlignment = Alignment.Center,
            ) { T(label, 14, if (on) FontWeight.SemiBold else FontWeight.Normal, color = if (on) Nava.gold else Nava.ink2) }
        }
    }
}

/**
 * 滑动开关：把金色滑块拖过轨道八成即切换；未连接时滑块在左，已连接时在右、向左拖停泊。
 * 无障碍点击同样切换。
 */
@Composable
fun SlideToStart(connected: Boolean, connecting: Boolean, onToggle: () -> Unit) {
    // connecting takes priority over connected when choosing the label.
    val label = if (connecting) "正在启航…" else if (connected) "滑动停泊" else "滑动启航"
    // The gesture block only restarts when connected or travel changes. Reading onToggle through
    // this state makes it call the latest callback without a restart.
    val toggle by rememberUpdatedState(onToggle)
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(60.dp).navaGlass(30, if (connected) Nava.blue else Nava.goldLine)
            .semantics(mergeDescendants = true) { onClick(label) { toggle(); true } },
    ) {
        val thumb = 52.dp
        // The thumb moves inside 4dp padding on each side, so travel = maxWidth − 52dp − 8dp. For
        // example, 300dp gives 240dp converted to px. The 1 px floor keeps the 0..travel range
        // valid on very narrow layouts.
        val travel = with(LocalDensity.current) { (maxWidth - thumb - 8.dp).toPx() }.coerceAtLeast(1f)
        // drag 是朝另一端拖过的距离；状态一变就回到 0
        var drag by remember(connected) { mutableFloatStateOf(0f) }
        // Example: when connected with travel = 600 px and drag = 150 px, the thumb sits at x =
        // 450, moving left as drag grows.
        val x = if (connected) travel - drag else drag
        T(label, 15, FontWeight.SemiBold, color = if (connected) Nava.blue else Nava.ink2, modifier = Modifier.align(Alignment.Center))
        Box(
            Modifier.padding(4.dp).offset { IntOffset(x.roundToInt(), 0) }.size(thumb).clip(CircleShape)
                .background(Brush.linearGradient(Nava.goldGradient))
                .pointerInput(connected, travel) {
                    detectHorizontalDragGestures(
                        onDragEnd = { if (drag > travel * 0.8f) toggle(); drag = 0f },
                        onDragCancel = { drag = 0f },
                    ) { _, dx -> drag = (drag + if (connected) -dx else dx).coerceIn(0f, travel) }
                },
            contentAlignment = Alignment.Center,
        ) { NavaIcon(if (connected) Ico.ship else Ico.arrowRight, Nava.goldInk, 22.dp, stroke = 2.2f) }
    }
}

/** 金色描边小 pill。 */
@Composable
fun GoldPill(text: String, modifier: Modifier) {
    // A 999dp corner radius is larger than any pill height, so both ends are fully rounded. Clip,
    // background and border come before the padding, so they cover the padded text.
    T(text, 12, FontWeight.SemiBold, color = Nava.gold, maxLines = 1,
        modifier = modifier.clip(RoundedCornerShape(999.dp)).background(Nava.goldFill2)
            .border(1.dp, Nava.goldLine, RoundedCornerShape(999.dp)).padding(horizontal = 12.dp, vertical = 6.dp))
}

/** 品牌标识：图标 + 名称。 */
@Composable
fun BrandMark(modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The null content description leaves the image out of accessibility. The text beside it
        // carries the name.
        Image(painterResource(R.drawable.brand_lockup), null, Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)))
        Spacer(Modifier.width(8.dp))
        Text("Nava", style = numStyle(18, Nava.ink))
        T("云舰加速器", 12, color = Nava.ink3, modifier = Modifier.padding(start = 6.dp), maxLines = 1)
    }
}

/** 红包 pill：新人礼盒的价格，点击打开红包。 */
@Composable
fun RedPacketPill(packet: RedPacket, onClick: () -> Unit) {
    // press comes before padding in the chain, so the tap area covers the whole pill including its
    // padding.
    Row(
        Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFF82182A))
            .border(1.dp, Nava.flagshipLine, RoundedCornerShape(999.dp)).press(onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T("礼", 12, FontWeight.Bold, color = Nava.flagship)
        // packet.price is divided by 100 before it is shown after ¥.
        T("${packet.title} · 年卡 ¥${packet.price / 100}", 12, FontWeight.SemiBold, color = Color(0xFFFFE9C7),
            modifier = Modifier.padding(start = 6.dp), maxLines = 1)
        NavaIcon(Ico.chevron, Color(0xFFFFD9A8), 14.dp)
    }
}

/** 线路标签。 */
@Composable
fun Tag(text: String) {
    // The text is limited to one line inside a 6dp rounded chip.
    T(text, 11, color = Nava.ink2, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Nava.glassMore).padding(horizontal = 6.dp, vertical = 2.dp))
}

/** 延迟颜色：无数据灰，150ms 内蓝，300ms 内金，更慢红。 */
fun msColor(ms: Int?): Color = when {
    // The bounds are inclusive: 150 is blue, 151 and 300 are gold, and 301 is red.
    ms == null -> Nava.ink3
    ms <= 150 -> Nava.blue
    ms <= 300 -> Nava.gold
    else -> C.red
}

/** 四格信号：越快亮得越多，无数据全暗。 */
@Composable
fun NavaSignal(ms: Int?) {
    // These bar thresholds (100/200/400) differ from msColor's (150/300). For example, 120 ms
    // lights 3 bars in blue, and 250 ms lights 2 bars in gold.
    val bars = when {
        ms == null -> 0
        ms <= 100 -> 4
        ms <= 200 -> 3
        ms <= 400 -> 2
        else -> 1
    }
    val on = msColor(ms)
    Canvas(Modifier.size(18.dp, 12.dp)) {
        // The width is cut into seven slots: four bars, each with three one-bar gaps between them.
        // Bar i is centred at w/2 + 2iw, so bar 3 ends at 7w, the right edge.
        val w = size.width / 7
        repeat(4) { i ->
            val h = size.height * (i + 1) / 4
            // Bars past the lit count stay drawn, in Nava.line16, so all four are always visible.
            drawLine(if (i < bars) on else Nava.line16, Offset(w / 2 + i * 2 * w, size.height), Offset(w / 2 + i * 2 * w, size.height - h),
                strokeWidth = w, cap = StrokeCap.Round)
        }
    }
}

/** 加载中的占位条。 */
@Composable
fun Skeleton(width: Int, height: Int) {
    // The size is fixed in dp and ignores the content it stands in for.
    Box(Modifier.size(width.dp, height.dp).clip(RoundedCornerShape(6.dp)).background(Nava.glassMore))
}
