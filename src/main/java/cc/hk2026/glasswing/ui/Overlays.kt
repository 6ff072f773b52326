/*
 * Page bodies for each Overlay entry, plus the form, list and formatting pieces they share. Most
 * pages go through Listing, which starts a load once on entry, shows a loading line, and reruns
 * the same load on pull-to-refresh. Each load fetches JSON through Api.get, maps fields with
 * defaults into core types, and writes the result into local state. Some pages report failures
 * through s.show, while the device and ticket loaders keep the old value. TicketsPage switches
 * between list, thread and new-ticket views through local state.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Article
import cc.hk2026.glasswing.core.Fmt
import cc.hk2026.glasswing.core.Order
import cc.hk2026.glasswing.core.Session
import cc.hk2026.glasswing.core.Ticket
import cc.hk2026.glasswing.core.TicketMessage
import cc.hk2026.glasswing.core.TrafficRecord
import cc.hk2026.glasswing.core.arr
import cc.hk2026.glasswing.core.bool
import cc.hk2026.glasswing.core.int
import cc.hk2026.glasswing.core.long
import cc.hk2026.glasswing.core.obj
import cc.hk2026.glasswing.core.objOrNull
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.core.str
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// 「我的」页的浮层：OverlayHost 画标题栏与返回，这里画正文。
@Composable
fun OverlayPage(s: AppState, o: Overlay) = when (o) {
    // The when is an expression over an enum, so it must cover every entry. A new Overlay entry
    // needs a branch here before it compiles.
    Overlay.Usage -> UsagePage(s)
    Overlay.Devices -> DevicesPage(s)
    Overlay.Orders -> OrdersPage(s)
    Overlay.Invite -> InvitePage(s)
    Overlay.Help -> HelpPage(s)
    Overlay.Tickets -> TicketsPage(s)
    Overlay.Notices -> NoticesPage(s)
    Overlay.Redeem -> RedeemPage(s)
    Overlay.Password -> PasswordPage(s)
}

// ───────────── 共用表单件 ─────────────

// 玻璃卡片：一组条目或一条记录。
@Composable
fun GlassCard(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().navaGlass(radius = 18).padding(horizontal = 16.dp, vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp), content = content,
)

/**
 * Trailing arrow used by Item.
 */
@Composable
fun Chevron() = NavaIcon(Ico.chevron, C.ink3, 16.dp)

// 一行条目：标题、右侧取值与箭头，整行可点。
@Composable
fun Item(title: String, value: String, onClick: () -> Unit) {
    // press comes before padding, so the whole padded row is tappable.
    Row(Modifier.fillMaxWidth().press(onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        T(title, 15, ink = true, modifier = Modifier.weight(1f))
        // An empty value hides the value text entirely, leaving just the title and arrow.
        if (value.isNotEmpty()) T(value, 13, color = C.ink3, modifier = Modifier.padding(end = 6.dp))
        Chevron()
    }
}

// 带标题的输入框；secure 为密码框，list 为多行。
@Composable
fun LabeledField(label: String, value: String, onChange: (String) -> Unit, secure: Boolean, list: Boolean = false, placeholder: String = "") {
    // list raises the minimum height from 52 to 120. secure is passed straight to GlassField.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        T(label, 12, color = C.ink3)
        GlassField(value, onChange, placeholder, secure, minHeight = if (list) 120 else 52)
    }
}

// 无标题输入框；readOnly 时只读并变淡（如工单已关闭或未载入）。
@Composable
fun Field(value: String, onChange: (String) -> Unit, readOnly: Boolean, list: Boolean = false, placeholder: String = "", modifier: Modifier = Modifier) {
    // readOnly both blocks editing and halves the opacity. list turns off singleLine so the text
    // can wrap and break lines.
    BasicTextField(
        value, onChange, modifier.fillMaxWidth().alpha(if (readOnly) .5f else 1f).navaGlass(radius = 16, shadow = false),
        readOnly = readOnly, singleLine = !list,
        textStyle = TextStyle(color = c.ink, fontSize = 15.sp), cursorBrush = SolidColor(c.accent),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().heightIn(min = if (list) 88.dp else 48.dp).padding(horizontal = 14.dp, vertical = 12.dp)) {
                // The placeholder is drawn only while value is empty, and it is drawn before
                // inner, so typed text and the cursor sit on top of it.
                if (value.isEmpty()) T(placeholder, 15, color = C.ink3)
                inner()
            }
        },
    )
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit) = Box(
    Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(14.dp)).background(C.acc).press(onClick).padding(horizontal = 18.dp, vertical = 12.dp),
    contentAlignment = Alignment.Center,
) { T(text, 15, FontWeight.SemiBold, color = C.onAcc) }

// 提示条：tone 为 "error" 时用红色，否则为信息蓝。
@Composable
fun Notice(text: String, tone: String = "info") {
    // Any tone other than the exact string "error" is shown in blue.
    val tint = if (tone == "error") C.red else Nava.blue
    // The background is the same tint at 12 % alpha.
    T(text, 12, color = tint, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = .12f)).padding(12.dp))
}

// 秒 → 本地日期（时间）文本；没有时间为空串。
internal fun dateText(sec: Long?, time: Boolean = false): String = sec?.takeIf { it > 0 }?.let {
    // A null, zero or negative value gives "". Seconds are converted in the device's current time
    // zone, so the same value can show a different day on another device.
    DateTimeFormatter.ofPattern(if (time) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd").format(Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()))
}.orEmpty()

// 字节 → GB（1 GB 以下用 MB）。
internal fun bytesText(b: Long): String =
    if (b >= 1L shl 30) String.format(Locale.US, "%.2f GB", b / (1L shl 30).toDouble())
    else String.format(Locale.US, "%.1f MB", b / (1L shl 20).toDouble())

// 列表页：进入时载入（载入中给出提示），下拉再刷新。
@Composable
private fun Listing(load: suspend () -> Unit, content: @Composable ColumnScope.(loading: Boolean) -> Unit) {
    // Starts true, so the loading line appears before the first load finishes.
    val loading = remember { mutableStateOf(true) }
    // Keyed on Unit, so it runs once each time the page enters composition, not on recomposition.
    LaunchedEffect(Unit) { pageRefresh(load, loading) }
    // The same load is passed to Page for pull-to-refresh.
    Page(load, 16) {
        if (loading.value) T("加载中…", 13, color = C.ink3)
        content(loading.value)
    }
}

// ───────────── 流量用量 ─────────────

@Composable
private fun UsagePage(s: AppState) {
    var log by remember { mutableStateOf<List<TrafficRecord>>(emptyList()) }
    Listing({
        // Missing u, d or record_at fields become 0. A failure keeps the previous log and shows
        // the error message.
        runCatching { Api.get("user/stat/getTrafficLog").objects().map { TrafficRecord(it.long("u") ?: 0, it.long("d") ?: 0, it.long("record_at") ?: 0) } }
            .onSuccess { log = it }.onFailure { s.show(it.message ?: "加载失败") }
    }) { loading ->
        if (!loading && log.isEmpty()) EmptyText("暂无流量记录")
        // 同一天的多条记录（不同倍率的节点）合成一行。
        log.sortedWith(UsageByDay()).groupBy { it.day }.forEach { (day, rs) ->
            val u = rs.sumOf { it.u }; val d = rs.sumOf { it.d }
            // groupBy keeps keys in first-seen order, so days appear in the order UsageByDay sorts
            // them. u and d are summed over all records of that day.
            GlassCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T(dateText(day), 14, ink = true, modifier = Modifier.weight(1f))
                    // bytesText switches to GB at 1,073,741,824 bytes. For example, 536,870,912
                    // shows 512.0 MB, and 1,610,612,736 shows 1.50 GB.
                    T(bytesText(u + d), 15, FontWeight.SemiBold, ink = true)
                }
                T("上传 ${bytesText(u)} · 下载 ${bytesText(d)}", 12, color = C.ink3)
            }
        }
    }
}

// ───────────── 登录设备 ─────────────

internal suspend fun devicesPageLoad(list: MutableState<List<Session>>) {
    // A failed request leaves the list unchanged and shows no message.
    runCatching {
        Api.get("user/getActiveSession").objects().map {
            // A missing id becomes 0.
            Session(it.int("id") ?: 0, it.str("last_used_at"), it.str("name"), it.str("os"), it.str("app_version"))
        }
    }.onSuccess { list.value = it }
}

// 下线第 i 个会话；busyState 为进行中的标记，进行中再点不重复提交。
@Suppress("UNCHECKED_CAST")
internal fun runRemoveSessionAction(scope: CoroutineScope, listState: MutableState<*>, i: Int, busyState: MutableState<*>, appState: AppState): Any? {
    val list = listState as MutableState<List<Session>>
    val busy = busyState as MutableState<Boolean>
    // An index outside the list returns null without launching anything.
    val session = list.value.getOrNull(i) ?: return null
    // While a removal is running, further taps return null.
    if (busy.value) return null
    // The returned Job lets the caller observe the removal.
    return scope.launch {
        busy.value = true
        // finally clears busy whether the removal succeeds, throws or is cancelled.
        try { devicesPageRemove(session, appState, list) } finally { busy.value = false }
    }
}

@Composable
private fun DevicesPage(s: AppState) {
    val list = remember { mutableStateOf<List<Session>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Compared with each session's id to mark this device.
    val me = s.getCurrentSessionId()
    Listing({ devicesPageLoad(list) }) { loading ->
        if (!loading && list.value.isEmpty()) EmptyText("暂无登录设备")
        // map keeps the order, so i is still the session's index in list.value, which is what the
        // removal looks up.
        list.value.map { it.copy(current = it.id == me) }.forEachIndexed { i, d ->
            GlassCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        T(d.name ?: "未知设备", 15, ink = true)
                        T(listOfNotNull(d.os, d.appVersion?.let { "v$it" }, d.lastUsedAt?.let { "最近使用 $it" }).joinToString(" · "), 12, color = C.ink3)
                    }
                    // The current session gets a label and no remove action.
                    if (d.current) T("本机", 12, FontWeight.SemiBold, color = C.acc)
                    else {
                        val remove = RemoveSessionAction(scope, list, i, busy, s)
                        T("下线", 13, FontWeight.SemiBold, color = C.red, modifier = Modifier.press { remove() }.padding(start = 12.dp))
                    }
                }
            }
        }
    }
}

// ───────────── 我的订单 ─────────────

@Composable
private fun OrdersPage(s: AppState) {
    var orders by remember { mutableStateOf<List<Order>>(emptyList()) }
    Listing({
        runCatching {
            Api.get("user/order/fetch").objects().map {
                // Only trade_no, total_amount and status get defaults. created_at and the plan
                // name stay null when absent.
                Order(it.str("trade_no").orEmpty(), it.int("total_amount") ?: 0, it.int("status") ?: 0, it.long("created_at"), it.obj("plan")?.str("name"))
            }
        }.onSuccess { orders = it }.onFailure { s.show(it.message ?: "加载失败") }
    }) { loading ->
        if (!loading && orders.isEmpty()) EmptyText("暂无订单")
        orders.forEach { o ->
            GlassCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T(o.planName ?: "套餐", 15, ink = true, modifier = Modifier.weight(1f))
                    // Status 3 is drawn in the accent colour, and every other status in ink3.
                    T(o.statusText, 13, FontWeight.SemiBold, color = if (o.status == 3) C.acc else C.ink3)
                }
                T("${Fmt.money(o.total, s.currency)} · ${dateText(o.createdAt, true)}", 12, color = C.ink3)
                T("订单号 ${o.tradeNo}", 11, color = C.ink3)
            }
        }
    }
}

// ───────────── 邀请好友 ─────────────

@Composable
private fun InvitePage(s: AppState) {
    // Starts from the cached s.inviteInfo, so content can show before the request ends. A
    // successful response that is not an object sets info to null.
    var info by remember { mutableStateOf(s.inviteInfo) }
    Listing({
        runCatching { Api.get("app/invite").objOrNull }.onSuccess { info = it }.onFailure { s.show(it.message ?: "加载失败") }
    }) {
        // With no info, only Listing's loading line can appear.
        val i = info ?: return@Listing
        val g = i.obj("gift")
        GlassCard {
            T("我的邀请码", 12, color = C.ink3)
            T(i.str("code").orEmpty(), 22, FontWeight.Bold, ink = true)
            T(i.str("link").orEmpty(), 12, color = C.ink3)
        }
        // Example: invitee_days 7, inviter_days 3 and paid_bonus_days 0 end the text with 。. A
        // paid_bonus_days of 5 appends the extra sentence instead.
        if (g?.bool("enabled") == true) Notice(
            "朋友用你的邀请码注册并登录 App：朋友得 ${g.int("invitee_days") ?: 0} 天、你得 ${g.int("inviter_days") ?: 0} 天会员" +
                ((g.int("paid_bonus_days") ?: 0).takeIf { it > 0 }?.let { "；朋友第一次付费，你再得 $it 天。" } ?: "。")
        )
        GoldButton("生成分享海报", fullWidth = true) { s.openPoster() }
    }
}

// ───────────── 帮助中心 ─────────────

@Composable
private fun HelpPage(s: AppState) {
    var groups by remember { mutableStateOf<List<Pair<String, List<Article>>>>(emptyList()) }
    // Holds the id of the single expanded article, or null when none is open.
    var open by remember { mutableStateOf<Int?>(null) }
    Listing({
        runCatching {
            Api.get("user/knowledge/fetch").objects().map {
                // Articles without a category fall under 其他.
                Article(it.int("id") ?: 0, it.str("category") ?: "其他", it.str("title").orEmpty(), it.str("body").orEmpty())
            }
        }.onSuccess { a -> groups = a.groupBy { it.category }.toList().sortedWith(HelpPageSortedBy()) }.onFailure { s.show(it.message ?: "加载失败") }
    }) { loading ->
        if (!loading && groups.isEmpty()) EmptyText("暂无文章")
        // Groups are listed in the order HelpPageSortedBy gives them.
        groups.forEach { (category, articles) ->
            T(category, 13, FontWeight.SemiBold, color = C.ink3)
            GlassCard {
                articles.forEach { a ->
                    Item(a.title, "", onClick = { open = if (open == a.id) null else a.id })
                    if (open == a.id) T(a.body, 13)
                }
            }
        }
    }
}

// ───────────── 工单客服 ─────────────

private fun ticketOf(o: JsonObject) = Ticket(
    o.int("id") ?: 0, o.str("subject").orEmpty(), o.int("status") ?: 0, o.int("reply_status") == 1, o.long("updated_at"),
    o.arr("message")?.objects().orEmpty().map { TicketMessage(it.int("id") ?: 0, it.bool("is_me") == true, it.str("message").orEmpty(), it.long("created_at")) },
)

// 工单列表；失败时保留原列表。
suspend fun ticketsPageLoad(tickets: MutableState<List<Ticket>>) {
    // A failed request keeps the previous list.
    runCatching { Api.get("user/ticket/fetch").objects().map(::ticketOf) }.onSuccess { tickets.value = it }
}

// 一条工单连同全部消息；失败时保留原值。
suspend fun ticketThreadLoad(id: Int, ticket: MutableState<Ticket?>) {
    // A response that is not a JSON object fails the cast inside runCatching, so the previous
    // ticket is kept.
    runCatching { ticketOf(Api.get("user/ticket/fetch", mapOf("id" to "$id")) as JsonObject) }.onSuccess { ticket.value = it }
}

@Composable
private fun TicketsPage(s: AppState) {
    // creating is checked before open, so the new-ticket form wins when both are set.
    var open by remember { mutableStateOf<Int?>(null) }
    var creating by remember { mutableStateOf(false) }
    val tickets = remember { mutableStateOf<List<Ticket>>(emptyList()) }
    // Clears both flags, which always returns to the list.
    val back = @Composable { T("‹ 返回工单列表", 13, color = C.acc, modifier = Modifier.press { open = null; creating = false }.padding(vertical = 4.dp)) }
    // Copied into a local val so the branch below can use it as non-null.
    val id = open
    when {
        // 提交成功回到列表，列表重新进入时会再载入。
        creating -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 6.dp)) {
            Box(Modifier.padding(horizontal = 16.dp)) { back() }
            NewTicket(s) { creating = false }
        }
        // The thread loads this id with its own Listing.
        id != null -> TicketThread(s, id, back)
        else -> Listing({ ticketsPageLoad(tickets) }) { loading ->
            PrimaryButton("新建工单") { creating = true }
            if (!loading && tickets.value.isEmpty()) EmptyText("暂无工单")
            tickets.value.forEach { t ->
                GlassCard {
                    // Any non-zero status reads as closed, even when a reply exists. Status 0
                    // shows 已回复 or 待回复 depending on reply_status.
                    Item(t.subject, if (t.status != 0) "已关闭" else if (t.replied) "已回复" else "待回复", onClick = { open = t.id })
                    T(dateText(t.updatedAt, true), 11, color = C.ink3)
                }
            }
        }
    }
}

@Composable
private fun TicketThread(s: AppState, id: Int, back: @Composable () -> Unit) {
    // Held only while the thread is composed, and dropped when back returns to the list.
    val ticket = remember { mutableStateOf<Ticket?>(null) }
    val scope = rememberCoroutineScope()
    Listing({ ticketThreadLoad(id, ticket) }) {
        // The back link is drawn before the null check, so it stays available while the thread is
        // loading.
        back()
        val t = ticket.value ?: return@Listing
        NSerif(t.subject, 20)
        t.messages.forEach { m ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (m.isMe) Arrangement.End else Arrangement.Start) {
                // The 40dp spacer on the far side keeps a bubble from spanning the full width.
                if (m.isMe) Spacer(Modifier.width(40.dp))
                Column(
                    Modifier.clip(RoundedCornerShape(14.dp)).background(if (m.isMe) C.acc.copy(alpha = .18f) else c.glassB).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    T(m.message, 14, ink = true)
                    T((if (m.isMe) "我 · " else "客服 · ") + dateText(m.createdAt, true), 11, color = C.ink3)
                }
                if (!m.isMe) Spacer(Modifier.width(40.dp))
            }
        }
        TicketReplyBox(s, id, ticket)
        // Only an open ticket (status 0) offers closing. closeTicketAndReload runs in the
        // composable's scope with this id.
        if (t.status == 0) T("关闭工单", 13, color = C.red, modifier = Modifier.press { scope.launch { closeTicketAndReload(id, ticket) } }.padding(vertical = 6.dp))
        else Notice("工单已关闭")
    }
}

// ───────────── 公告 ─────────────

@Composable
private fun NoticesPage(s: AppState) {
    // Reads s.notices directly, with no load step, loading line or pull-to-refresh.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (s.notices.isEmpty()) EmptyText("暂无公告")
        s.notices.forEach { n ->
            GlassCard {
                T(n.title, 15, FontWeight.SemiBold, ink = true)
                T(n.content, 13)
                T(dateText(n.createdAt), 11, color = C.ink3)
            }
        }
    }
}
