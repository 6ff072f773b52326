package cc.hk2026.glasswing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.RouteMode

/**
 * 主页内容：信息卡 + 模式切换 + 常用节点。
 * 可用高度超过 440dp 时三块竖排，信息卡占满剩余高度；
 * 否则整体放进可滚动的 Column，信息卡限高 250dp。
 */
@Composable
fun BoxWithConstraintsScope.BridgeHomeContent(
    connected: Boolean,
    state: AppState,
    node: Node,
    now: MutableState<Long>,
    quick: List<Node>,
) {
    val tall = maxHeight > 440.dp

    // Shared by both layouts. The caller's modifier comes first, and the 20dp side padding is
    // always added after it.
    val segmentedSection: @Composable (Modifier) -> Unit = { m ->
        NavaSegmented(
            listOf(RouteMode.Smart to "\u667a\u80fd\u822a\u7ebf", RouteMode.Global to "\u5168\u7a0b\u62a4\u822a"),
            state.routeMode,
            { state.changeMode(it) },
            m.padding(start = 20.dp, end = 20.dp),
        )
    }

    if (tall) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) lets the card take whatever height the segmented control and ports leave
            // over. Those two keep their measured size.
            cardSection(connected, state, node, now, Modifier.weight(1f).padding(top = 12.dp))
            segmentedSection(Modifier.padding(top = 20.dp))
            portsSection(state, quick, Modifier.padding(top = 20.dp, bottom = 8.dp))
        }
    } else {
        // spacedBy(10dp) sets the gaps between sections here, in place of the per-section top
        // padding used in the tall layout.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Inside verticalScroll the available height is unbounded, so the card needs a fixed
            // height. weight or fillMaxHeight cannot size it here.
            cardSection(connected, state, node, now, Modifier.height(250.dp))
            segmentedSection(Modifier)
            portsSection(state, quick, Modifier)
        }
    }
}
