/*
 * Builds the home screen from a shared AppState. The screen has a top bar with a plan chip and a
 * red-packet pill, optional offline and route banners, a connection status row, a middle area and
 * a bottom slide switch. NavaHome derives the display values from the state and hands them to
 * NavaHomeContent. A nested BoxWithConstraints gives NavaHomeContent its height limit, and that
 * limit picks the layout. Two effects keep things current: one refreshes the red packet on login
 * changes, and one ticks nowState once a second while connected.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.hk2026.glasswing.core.Fmt
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.RouteMode
import kotlinx.coroutines.delay

/**
 * 主页内容：信息卡 + 模式切换 + 常用节点。
 * 可用高度超过 440dp 时三块竖排，信息卡占满剩余高度；
 * 否则整体放进可滚动的 Column，信息卡限高 250dp。
 */
@Composable
fun BoxWithConstraintsScope.NavaHomeContent(
    connected: Boolean,
    s: AppState,
    active: Node?,
    nowState: MutableState<Long>,
    quickNodes: List<Node>,
) {
    // maxHeight comes from the receiver scope, which is the inner BoxWithConstraints in NavaHome.
    // It is the height left after the top bar and the bottom switch, so a 500dp remainder gives
    // the stacked layout.
    val tall = maxHeight > 440.dp

    // Takes a Modifier so both layouts share one segmented control with different outer padding.
    // The selection is read from s.routeMode, and a tap goes through s.changeMode.
    val segmentedSection: @Composable (Modifier) -> Unit = { m ->
        NavaSegmented(
            listOf(RouteMode.Smart to "\u667a\u80fd\u822a\u7ebf", RouteMode.Global to "\u5168\u7a0b\u62a4\u822a"),
            s.routeMode,
            { s.changeMode(it) },
            m.padding(start = 20.dp, end = 20.dp),
        )
    }

    if (tall) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) is measured after the segmented and ports sections, so the card gets
            // exactly the height they leave over.
            cardSection(connected, s, active, nowState, Modifier.weight(1f).padding(top = 12.dp))
            segmentedSection(Modifier.padding(top = 20.dp))
            portsSection(s, quickNodes, Modifier.padding(top = 20.dp, bottom = 8.dp))
        }
    } else {
        // A weight cannot be used inside verticalScroll, because the height there is unbounded.
        // spacedBy(10.dp) replaces the per-section top padding of the tall branch.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            cardSection(connected, s, active, nowState, Modifier.height(250.dp))
            segmentedSection(Modifier)
            portsSection(s, quickNodes, Modifier)
        }
    }
}

// ───────────── Home ────────────────────────────────────────────────────

@Composable
fun NavaHome(s: AppState) {
    val connected = s.vpn == VpnState.Connected
    val connecting = s.vpn == VpnState.Connecting
    val active = s.active

    // 登录状态变化时拉取红包，失败忽略
    val loggedIn = s.loggedIn
    // The key is loggedIn, so this also runs once on first composition and again on every login or
    // logout.
    LaunchedEffect(loggedIn) { runCatching { s.refreshRedPacket() } }
    // 连通时每秒刷新当前时间
    val nowState = remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop condition reads a captured constant. When connected turns false, Compose cancels
    // this coroutine, and the new one exits at once, leaving nowState at its last tick.
    LaunchedEffect(connected) {
        while (connected) { nowState.value = System.currentTimeMillis(); delay(1000) }
    }

    val days = Fmt.daysLeft(s.subscribe?.expiredAt)
    val hasActivePro = s.subscribe?.hasPlan == true
    // 套餐名取 "·" 之前部分；剩余不足一天按小时显示，否则按天
    val planName = s.subscribe?.planName?.substringBefore("·")?.trim()?.takeIf { it.isNotEmpty() }
    val expAt = s.subscribe?.expiredAt ?: 0L
    val planExp = expAt - System.currentTimeMillis() / 1000
    // planExp is seconds, because expAt is compared against epoch seconds. From 1 to 86399 seconds
    // it shows whole hours, floored with a minimum of 1: 5400 s gives "1 hour". Zero, negative or
    // a full day or more falls back to days, with 0 when days is null.
    val exactRemain: String? = if (expAt <= 0) null else if (planExp !in 1 until 86400) "剩 ${days ?: 0} 天" else "剩 ${(planExp / 3600).coerceAtLeast(1)} 小时"
    // The checks run in priority order: no plan, then a trial plan, then no expiry (expAt of 0 or
    // less), then a timed plan. For example, a non-trial plan named "A · B" with expAt 0 shows "A
    // · 长期有效".
    val planChip: String = if (!hasActivePro) "未开通 · 去开通"
        else if ((s.subscribe?.planName ?: "").contains("体验")) "体验会员 · ${exactRemain ?: "剩 1 小时"}"
        else if (exactRemain == null) "${planName ?: "旗舰"} · 长期有效"
        else "${planName ?: "旗舰"} · $exactRemain"

    // 首页快捷线路：有 shownMs 的按其升序取前 3，没有则取线路列表前 3
    val nodeCount = s.nodes.size
    // The list is recomputed only when the node count or the connection flag changes. Other edits
    // to s.nodes, such as new shownMs values, reuse the remembered list.
    val quickNodes = remember(nodeCount, connected) {
        // Nodes with a null shownMs are dropped. sortedBy is stable, so nodes with equal times
        // keep their list order.
        val shownNodes = s.nodes.filter { it.shownMs != null }.sortedBy { it.shownMs }
        if (shownNodes.isEmpty()) s.nodes.take(3) else shownNodes.take(3)
    }
    // Switching s.tab is how this screen opens the Plans tab. It is used only by the plan chip.
    val goPlans: () -> Unit = { s.tab = Tab.Plans }  // 套餐 pill → 购买页
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            // 顶 bar：品牌标识 + 套餐 pill
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                BrandMark(Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                GoldPill(planChip, Modifier.clickable { goPlans() })
            }
            // 红包 pill：仅 show 且未到结束时间才显示，点击打开红包
            val rp = s.redPacket
            // endsAt is compared against epoch seconds. The check runs only when NavaHome
            // recomposes, so an expired pill stays until the next recomposition.
            if (rp != null && rp.show && rp.endsAt > System.currentTimeMillis() / 1000) {
                Box(Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp), contentAlignment = Alignment.TopStart) {
                    RedPacketPill(rp) { s.redPacketOpen = true }
                }
            }
            // 离线 / 路由提示
            if (s.offline) Box(Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp)) { OfflineBanner() }
            s.routeNotice?.let { Box(Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp)) { RouteBanner(it) } }
            // 连接状态点 + 文案
            Row(Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(if (connected) Nava.blue else Nava.ink3))
                Spacer(Modifier.width(8.dp))
                // The checks run in priority order: connected, then connecting, then relay down,
                // then idle. The relay hint therefore shows only when no connection is up or
                // starting.
                val statusTxt = if (connected) "航行中 · 已加密" else if (connecting) "正在启航…" else if (s.relayDown) "中转拥堵 · 换个目的港" else "已停泊 · 未连接"
                Text(statusTxt, color = if (connected) Nava.blue else Nava.ink3, fontSize = 13.sp)
            }
            // 中段占满剩余高度
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                NavaHomeContent(
                    connected = connected, s = s, active = active, nowState = nowState,
                    quickNodes = quickNodes,
                )
            }
            // 底部滑动开关
            Box(Modifier.fillMaxWidth().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 10.dp), contentAlignment = Alignment.TopStart) {
                // The switch receives the connected and connecting flags. Each toggle goes through
                // s.toggle().
                SlideToStart(connected = connected, connecting = connecting,
                    onToggle = { s.toggle() })
            }
        }
    }
}

// ───────────── Bridge ──────────────────────────────────────────────────

@Composable
fun BridgeHome(s: AppState) = NavaHome(s)
