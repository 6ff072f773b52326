/*
 * Builds the route list screen: the user types a query and picks a filter chip, and the node list
 * from AppState is narrowed and grouped by region into ticket-style cards. The smart-route row and
 * each card call AppState.select, and the checkmarks are derived from smartSelection and
 * selectedNodeId. A lifecycle observer triggers pingIfStale whenever the screen resumes.
 * BoardingPass draws one node, and BridgeLines is only an entry point that forwards to NavaLines.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.core.Node
import kotlinx.coroutines.launch

/**
 * Each pair holds the key stored in the filter state and the chip label; hit only treats the
 * "resi" key specially.
 */
private val FILTERS = listOf("all" to "全部", "resi" to "住宅 IP")

/**
 * A node passes "resi" only when one of its tags contains the residential substring; every other
 * key, including "all", lets the node through.
 */
private fun hit(n: Node, f: String): Boolean {
    if (f == "resi") return n.tags.any { "住宅" in it }
    return true
}

@Composable
fun NavaLines(s: AppState) {
    // Plain remember keeps the query and filter across recompositions but resets them once the
    // screen leaves composition.
    val query = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("all") }
    // The query matches the name, country code or any tag, ignoring case, so "ai" finds a tag
    // "AI"; a blank or whitespace-only query matches every node, and the chip filter must also
    // pass.
    val ns = s.nodes.filter { n ->
        (query.value.isBlank() || n.name.contains(query.value, true) ||
            n.cc.contains(query.value, true) || n.tags.any { it.contains(query.value, true) }) &&
            hit(n, filter.value)
    }
    // 回到航线页时，距上次测速超过一分钟就重新测
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // The coroutine is launched in the AppState's viewModelScope rather than a composition
        // scope, so a ping started on resume can outlive this screen.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) s.viewModelScope.launch { s.pingIfStale() } }
        owner.lifecycle.addObserver(observer)
        // The value returned here becomes this effect's dispose result, which runs when the owner
        // changes or the screen leaves composition.
        LifecycleResumeOnDispose(owner, observer)
    }
    // Groups follow this fixed order; a node whose region is none of these five strings lands in
    // no group and is not listed.
    val regions = listOf("亚洲", "美洲", "欧洲", "大洋洲", "其他")
    // Regions with no matching nodes are dropped, so no empty headings appear.
    val groups = regions.map { r -> r to ns.filter { it.region == r } }.filter { it.second.isNotEmpty() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        NavaHeading("航线", "选择目的港，延迟越低越顺")
        // Search bar
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp).height(46.dp)
                .navaGlass(14, shadow = false).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            NavaIcon(Ico.search, Nava.ink3, 18.dp, stroke = 2f)
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The hint is drawn in the same Box, behind the field, and only while the query is
                // empty.
                if (query.value.isEmpty()) Text("搜城市或用途：东京、AI、游戏", color = Nava.ink3, fontSize = 14.sp)
                BasicTextField(query.value, { query.value = it }, modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Nava.ink, fontSize = 14.sp), singleLine = true,
                    cursorBrush = SolidColor(Nava.blue)
                )
            }
        }
        // Filter chips
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FILTERS.forEach { (value, label) ->
                val on = value == filter.value
                // The 999.dp corner radius is larger than any half-height here, so each chip
                // renders as a full pill.
                Box(Modifier.height(32.dp).clip(RoundedCornerShape(999.dp))
                    .background(if (on) Nava.goldFill2 else Color.Transparent)
                    .border(1.dp, if (on) Nava.gold else Nava.line14, RoundedCornerShape(999.dp))
                    .clickable { filter.value = value }.padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center) {
                    Text(label, color = if (on) Nava.gold else Nava.ink2, fontSize = 13.sp)
                }
            }
        }
        // Smart selection
        val sel = s.smartSelection
        // Tapping passes null, which is the smart-route choice; cards pass their own id instead.
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp)
            .navaGlass(18, if (sel) Nava.gold else Nava.line14)
            .clickable { s.select(null) }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(Nava.goldFill),
                contentAlignment = Alignment.Center) {
                NavaIcon(Ico.compass, Nava.gold, 22.dp)
            }
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                NSerif("智能航线", size = 16)
                val f = s.fastest
                // If the fastest node has no shown latency the text reads 0 ms rather than
                // omitting the figure.
                Text("每次启航自动挑最快的目的港${if (f != null) " · 现在是 ${f.name} ${f.shownMs ?: 0} ms" else ""}",
                    color = Nava.ink2, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(top = 2.dp))
            }
            Text(if (sel) "已选" else "选用", color = if (sel) Nava.gold else Nava.ink3,
                fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Box(Modifier.padding(start = 20.dp, end = 20.dp, top = 10.dp)) { ResidentialCard(s) }

        // ResidentialCard above still shows in this case; only the route groups are replaced by a
        // message.
        if (groups.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                // The message tells apart an empty source list from a list that the query or
                // filter emptied.
                Text(if (s.nodes.isEmpty()) "暂无航线，下拉刷新试试" else "没有匹配的航线", color = Nava.ink3, fontSize = 13.sp)
            }
        }
        groups.forEach { (region, arr) ->
            Text(region, Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp), color = Nava.ink3, fontSize = 12.sp, letterSpacing = 2.sp)
            Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A card counts as selected only when smart selection is off and its id equals
                // selectedNodeId, so at most the matching card highlights while smart mode is on
                // none do.
                arr.forEach { n -> BoardingPass(n, !s.smartSelection && s.selectedNodeId == n.id) { s.select(n.id) } }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun BoardingPass(n: Node, selected: Boolean, onClick: () -> Unit) {
    val ms = n.shownMs
    // IntrinsicSize.Min fixes the row height to its content, which gives the divider's
    // fillMaxHeight a finite height to fill.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min)
            .navaGlass(16, if (selected) Nava.gold else Nava.line14, if (selected) Nava.goldFill else Nava.glass, false)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f).padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(n.cc.uppercase(), color = Nava.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    fontFamily = ManropeFont, letterSpacing = 2.sp)
                Spacer(Modifier.width(10.dp))
                Text(n.name, color = Nava.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    fontFamily = NotoSerifSC, maxLines = 1)
            }
            if (n.tags.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Only the first two tags are shown, however many the node carries.
                    n.tags.take(2).forEach { Tag(it) }
                }
            }
        }
        // dashed divider
        Canvas(Modifier.width(1.dp).fillMaxHeight().padding(vertical = 10.dp)) {
            // The dash intervals are in pixels, 4 drawn then 5 gap, so the pattern does not scale
            // with density, while the stroke width does.
            drawLine(
                color = Nava.line16,
                start = Offset(size.width / 2f, 0f),
                end = Offset(size.width / 2f, size.height),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 5f))
            )
        }
        Column(
            Modifier.width(96.dp).padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.End
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                // A node without a shown latency displays an em dash, and msColor and NavaSignal
                // both receive the null as well.
                Text(ms?.toString() ?: "—", color = msColor(ms), fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = ManropeFont)
                Text(" ms", color = Nava.ink3, fontSize = 12.sp, modifier = Modifier.padding(bottom = 2.dp))
            }
            Spacer(Modifier.height(6.dp))
            NavaSignal(ms)
        }
    }
}

@Composable
fun BridgeLines(s: AppState) {
    NavaLines(s)
}
