/*
 * Shared Compose building blocks (a pull-to-refresh page, a header, a glass text field and two
 * banners), the residential-IP card with its region dialog, and the plans screen with its order
 * and checkout flow. PlansScreen holds its selection, coupon, busy, order-number, payment-URL and
 * payment-method values as remembered MutableState objects and hands those same objects to
 * PlansScreenPage, PlansDialogContent, purchase and checkout, so writes made inside coroutines
 * recompose the screen. purchase saves an order and loads the payment methods; with zero or one
 * method it calls checkout directly, otherwise it fills the method list, which opens the method
 * dialog. checkout then either finishes activation, sets the payment URL that opens the payment
 * dialog, or opens a browser. Three LaunchedEffects keep the coupon field in step with a
 * red-packet code and its expiry.
 */
package cc.hk2026.glasswing.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Fmt
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.Plan
import cc.hk2026.glasswing.core.int
import cc.hk2026.glasswing.core.objOrNull
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.core.str
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wraps any screen content in a full-size scrolling column under a pull-to-refresh indicator. The
 * verticalScroll supplies the nested-scroll events that the pull gesture is detected from, so
 * content that does not overflow can still be pulled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
// pull-to-refresh wrapper for every tab/page
fun Page(
    refresh: suspend () -> Unit,
    pad: Int = 18,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scope belongs to this composition, so a refresh still running when the page leaves the
    // screen is cancelled.
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                refreshing = true
                // Resetting in finally stops the indicator even when refresh throws or is
                // cancelled; otherwise the spinner would stay on.
                try { refresh() } finally { refreshing = false }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        // pad applies only horizontally; callers such as PlansScreen pass 0 when their content
        // sets its own side margins.
        Column(
            Modifier.fillMaxSize().dismissKeyboard().verticalScroll(rememberScrollState())
                .padding(start = pad.dp, end = pad.dp, top = 6.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

// Editorial page header: serif title + subtitle + an optional trailing control.
@Composable
fun Header(title: String, subtitle: String? = null, trailing: @Composable () -> Unit = {}) {
    // Bottom alignment puts the trailing control level with the bottom of the title block, and the
    // weighted column leaves the trailing control only its natural width.
    Row(Modifier.fillMaxWidth().padding(start = 0.dp, end = 0.dp, top = 10.dp, bottom = 4.dp), verticalAlignment = Alignment.Bottom) {
        Column(Modifier.weight(1f)) {
            NSerif(title, 26)
            // A null subtitle adds no row and no 6dp gap.
            if (subtitle != null) T(subtitle, 12, color = Nava.ink3, modifier = Modifier.padding(top = 6.dp))
        }
        trailing()
    }
}

// Glass input field; single-line up to the default height, multi-line above it.
@Composable
fun GlassField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    secure: Boolean = false,
    modifier: Modifier = Modifier,
    minHeight: Int = 52,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    // Captured here so the Done action can clear focus, which hides the keyboard.
    val focus = LocalFocusManager.current
    // 52 equals the default minHeight, so the default call gives a single line. For example,
    // minHeight 120 gives a multi-line field with the Default IME action (newline), top-start
    // alignment and 14dp vertical padding, while 52 stays on one line, vertically centred, with no
    // vertical padding.
    val singleLine = minHeight <= 52
    BasicTextField(
        value = value, onValueChange = onChange,
        modifier.fillMaxWidth().navaGlass(radius = 16),
        singleLine = singleLine,
        // single-line inputs ("return") dismiss the keyboard on Done
        keyboardOptions = KeyboardOptions(
            keyboardType = if (secure) KeyboardType.Password else keyboard,
            imeAction = if (singleLine) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
        textStyle = TextStyle(color = Nava.ink, fontSize = 15.sp),
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(Nava.blue),
        decorationBox = { inner ->
            Box(
                Modifier.fillMaxWidth().height(minHeight.dp).padding(horizontal = 16.dp, vertical = if (minHeight > 52) 14.dp else 0.dp),
                contentAlignment = if (minHeight > 52) Alignment.TopStart else Alignment.CenterStart,
            ) {
                // The placeholder sits in the same Box beneath the real text and is drawn only
                // while the value is empty. A secure field also switches the keyboard to Password,
                // whatever keyboard argument was passed.
                if (value.isEmpty()) T(placeholder, 15, color = Nava.ink3)
                inner()
            }
        },
    )
}

// Banner telling the user that the membership and routes shown are from the last sync.
@Composable
fun OfflineBanner() {
    Row(
        Modifier.fillMaxWidth().navaGlass(radius = 18, fill = Nava.blueFill).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T("⟳", 14, FontWeight.Bold, color = Nava.blue)
        T("网络不稳定，当前显示上次同步的会员和线路，可以正常连接", 12, color = Nava.ink2, modifier = Modifier.padding(start = 10.dp))
    }
}

// Informational routing banner showing the given text.
@Composable
fun RouteBanner(text: String) {
    Row(
        Modifier.fillMaxWidth().navaGlass(radius = 18, fill = Color(0x33E8B25C)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T("⇄", 14, FontWeight.Bold, color = Nava.blue)
        T(text, 12, color = Nava.ink2, modifier = Modifier.padding(start = 10.dp))
    }
}

/**
 * Shows at most one of three cards, checked in order: the user's own residential IP, a loading
 * skeleton while s.resiWaiting is set, or a tappable offer. If none applies (no offer, logged out,
 * or no countries), nothing is drawn.
 */
@Composable
fun ResidentialCard(s: AppState) {
    val scope = rememberCoroutineScope()
    val offer = s.resiOffer
    // The open and busy flags are kept as MutableState objects so residentialCardRequest can
    // change them from its coroutine.
    val openState = remember { mutableStateOf(false) }; var open by openState
    var country by remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }; val busy by busyState

    // The dialog closes only when the request succeeds.
    fun start(code: String) {
        // Runs in the card's composition scope, so leaving the screen cancels an outstanding
        // request.
        scope.launch { residentialCardRequest(s, code, busyState, openState) }
    }

    when {
        s.resiMine != null -> Row(Modifier.fillMaxWidth().navaGlass(radius = 18, fill = Nava.gold.copy(alpha = .35f)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(Nava.gold.copy(alpha = .16f)), contentAlignment = Alignment.Center) { T("⌂", 18, FontWeight.Bold, color = Nava.gold) }
            Column(Modifier.weight(1f).padding(start = 12.dp)) { T("你的专属住宅 IP · ${s.resiMine}", 15, FontWeight.SemiBold); T("在下方「专属住宅」线路里，固定不变，续费后也不变", 12, color = Nava.ink3, maxLines = 1) }
        }
        s.resiWaiting -> Row(Modifier.fillMaxWidth().navaGlass(radius = 18, fill = Nava.blue.copy(alpha = .35f)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(Nava.blue.copy(alpha = .16f)), contentAlignment = Alignment.Center) { T("⌂", 18, FontWeight.Bold, color = Nava.blue) }
            Skeleton(150, 16)
        }
        // A tap opens the dialog with the first region that still has free places preselected. If
        // every region is full, country stays null and the confirm button does nothing.
        offer != null && s.loggedIn && offer.countries.isNotEmpty() -> Row(
            Modifier.fillMaxWidth().navaGlass(radius = 18, fill = Nava.blue.copy(alpha = .35f)).press { open = true; country = offer.countries.firstOrNull { it.free > 0 }?.code }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(Nava.blue.copy(alpha = .16f)), contentAlignment = Alignment.Center) { T("⌂", 18, FontWeight.Bold, color = Nava.blue) }
            Column(Modifier.weight(1f).padding(start = 12.dp)) { T("专属住宅线路", 15, FontWeight.SemiBold); T("固定住宅 IP，适合 TikTok、AI 账号", 12, color = Nava.ink3, maxLines = 1) }
            T("${Fmt.money(offer.monthPrice, s.currency)}/月", 12, FontWeight.SemiBold, color = Nava.blue, modifier = Modifier.clip(RoundedCornerShape(50)).background(Nava.blueFill).padding(horizontal = 10.dp, vertical = 5.dp))
        }
    }

    // offer is checked again because open can stay true while s.resiOffer changes.
    if (open && offer != null) GlassDialog(onDismiss = { open = false }) {
        DialogTitle("开通专属住宅线路")
        DialogText("· 分配一条固定的住宅 IP，续费一直不变\n· 适合 TikTok 运营、ChatGPT / Claude 等对 IP 要求高的账号\n· 每条 IP 最多 ${offer.capacity} 人使用，比普通线路更干净\n· 同时包含全部普通线路，${Fmt.money(offer.monthPrice, s.currency)}/月")
        T("选择地区", 12, color = Nava.ink3)
        // This can show only if the offer is refreshed to an empty list while the dialog is open,
        // since the card itself requires at least one country.
        if (offer.countries.isEmpty()) T("名额准备中，请稍后再来", 13, color = Nava.blue)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            offer.countries.forEach { c ->
                val sold = c.free <= 0; val on = country == c.code
                Column(
                    Modifier.clip(RoundedCornerShape(14.dp)).then(if (on) Modifier.background(Nava.gold) else Modifier.navaGlass(radius = 14)).then(if (sold) Modifier else Modifier.press { country = c.code }).padding(horizontal = 14.dp, vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { T(c.name, 14, FontWeight.SemiBold, color = if (on) Nava.goldInk else if (sold) Nava.ink3 else Nava.ink); T(if (sold) "已满" else "剩 ${c.free} 个名额", 11, color = if (on) Nava.goldInk else Nava.ink3) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            DialogButton("取消", Modifier.weight(1f)) { open = false }
            // A null country or a running request ignores the tap, so a second request cannot
            // start while one is in flight.
            DialogButton(if (busy) "请稍候…" else "去开通", Modifier.weight(1f), true) { val code = country; if (code != null && !busy) start(code) }
        }
    }
}

/**
 * The plan and period selection, the coupon, the pending order and the payment dialogs live here.
 * The two red-packet effects below write into the same coupon state that the page edits.
 */
@Composable
fun PlansScreen(s: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each value is kept as a MutableState object as well as a delegate, so the objects themselves
    // can be passed to the page, the dialogs and purchase.
    val planIdState = remember { mutableStateOf<Int?>(null) }; var planId by planIdState
    val periodState = remember { mutableStateOf<Period?>(null) }; var period by periodState
    val couponState = remember { mutableStateOf("") }; var coupon by couponState
    val busy = remember { mutableStateOf(false) }
    val orderNo = remember { mutableStateOf<String?>(null) }
    val methods = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    val payUrl = remember { mutableStateOf("") }  // non-empty → show the payment dialog
    // jump to the preferred plan once it is among the loaded plans
    LaunchedEffect(s.preferredPlanId, s.plans) {
        // The preferred id is consumed, set to null, only once the loaded plans contain it. Until
        // then the effect reruns each time s.plans changes. Resetting period makes chosen fall
        // back to the new plan's first period.
        s.preferredPlanId?.let { pid -> if (s.plans.any { it.id == pid }) { planId = pid; period = null; s.preferredPlanId = null } }
    }
    // opened via a red-packet link: prefill the code, its plan and the yearly period
    val rpCode = s.redPacketCode
    // Keyed on the code, so each new red-packet code prefills once.
    LaunchedEffect(rpCode) {
        val code = s.redPacketCode ?: return@LaunchedEffect
        coupon = code
        val pid = s.redPacketPlanId
        // preselect the red packet's plan when it is listed; the period is Year either way
        if (pid != null) { if (s.plans.any { it.id == pid }) planId = pid else { period = Period.Year; return@LaunchedEffect } }
        period = Period.Year
    }
    // A null or unknown planId falls back to the first loaded plan, so a plan is shown as soon as
    // any are loaded.
    val plan = s.plans.firstOrNull { it.id == planId } ?: s.plans.firstOrNull()
    // The stored period is kept only if this plan prices it. Example: period Year on a plan with
    // no Year price gives that plan's first listed period instead.
    val chosen = plan?.let { pl -> period?.takeIf { pl.prices[it] != null } ?: pl.periods.firstOrNull() }
    // keep the red-packet code ONLY if valid + applicable; clear it when its red packet expires
    LaunchedEffect(s.redPacketCode, coupon, plan?.id, chosen) {
        // Compose cancels and restarts this effect whenever the code, coupon, plan or period
        // changes, which also ends the previous one-second loop.
        val code = s.redPacketCode ?: return@LaunchedEffect
        // When the field holds the code: an expired code clears both the field and the stored
        // code, while a code that does not apply here clears only the field. The stored code is
        // kept, so the else branch can refill a blank field when the user switches to a plan and
        // period it covers.
        if (coupon.trim() == code) {
            if (!s.redPacketValidNow()) { coupon = ""; s.clearRedPacketCode(); s.show("红包已过期"); return@LaunchedEffect }
            if (plan != null && (chosen == null || !s.redPacketAppliesTo(plan.id, chosen))) { coupon = ""; s.show("红包仅限年卡，已清空优惠码"); return@LaunchedEffect }
        } else if (coupon.isBlank() && plan != null && chosen != null && s.redPacketAppliesTo(plan.id, chosen) && s.redPacketValidNow()) coupon = code
        // re-check the red packet every second while this page is open
        do delay(1000) while (s.redPacketValidNow())
        // The field is emptied only if it still holds the red-packet code, so a coupon the user
        // typed is left alone.
        if (coupon.trim() == code) { coupon = ""; s.show("红包已过期") }
        s.clearRedPacketCode()
    }

    // PlansScreenPage returns a ColumnScope content lambda, which is invoked here with the Page
    // column as receiver.
    Page(refresh = { s.refreshPlans() }, pad = 0) { PlansScreenPage(s, plan, chosen, scope, context, planIdState, periodState, couponState, busy, orderNo, payUrl, methods)(this) }

    // payment dialog for a pending payment; its check asks the server and closes it once paid
    payUrl.value.takeIf { it.isNotEmpty() }?.let { url ->
        PaymentQrDialog(
            s, url,
            { scope.launch { verifyPayment(s, orderNo); if (orderNo.value == null) payUrl.value = "" } },
            { payUrl.value = "" },
        )
    }
    // The method picker opens whenever purchase stores two or more methods. checkout empties the
    // list and so closes it, as does dismissing it.
    if (methods.value.isNotEmpty()) GlassDialog(onDismiss = { methods.value = emptyList() }) {
        PlansDialogContent(plan, chosen, s, methods, scope, context, busy, orderNo, payUrl)
    }
}

// Checks out the saved order with one payment method: activated, in-app payment dialog or browser.
internal suspend fun checkout(s: AppState, context: Context, pendingTrade: MutableState<String?>, busyState: MutableState<Boolean>, qrContent: MutableState<String>, methodList: MutableState<List<Pair<Int, String>>>, methodId: Int) {
    // The delegated locals write straight into the caller's states, so each assignment recomposes
    // PlansScreen.
    var orderNo by pendingTrade; var busy by busyState; var payUrl by qrContent; var methods by methodList
    // Without a saved order it returns at once and leaves busy and the method list unchanged.
    val trade = orderNo ?: return
    busy = true
    try {
        val j = Api.postBare("user/order/checkout", mapOf("trade_no" to trade, "method" to methodId))
        // A response that is not an object gives null type and payload, which falls through to the
        // unavailable-channel message.
        val o = j.objOrNull; val type = o?.int("type"); val payload = o?.str("data")
        when {
            // activated without a payment page (type -1 or data=true)
            type == -1 || payload == "true" -> { orderNo = null; s.show("开通成功"); s.refreshAccount(); s.refreshResidential(); s.refreshNodes() }
            // type 0 with a payload → in-app payment dialog
            type == 0 && !payload.isNullOrEmpty() -> payUrl = payload
            // Branch order matters: a type 0 response with any non-empty payload, even an http
            // one, has already opened the in-app dialog, so only other types with an http payload
            // reach the browser.
            payload != null && payload.startsWith("http") -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payload)))
            else -> s.show("支付通道暂不可用，请换一种方式")
        }
    } catch (e: Exception) { s.show(e.message ?: "支付失败") }
    // This runs after both success and a caught exception, so the spinner and the method dialog
    // never stay open after an attempt.
    methods = emptyList(); busy = false
}

// Saves the order for the chosen plan and period (with the coupon), then hands it to checkout.
internal suspend fun purchase(plan: Plan?, chosen: Period?, s: AppState, busyState: MutableState<Boolean>, couponState: MutableState<String>, pendingTrade: MutableState<String?>, context: Context, qrContent: MutableState<String>, methodList: MutableState<List<Pair<Int, String>>>) {
    // coupon is only read here; its state is not written back.
    var busy by busyState; var orderNo by pendingTrade; var methods by methodList; val coupon by couponState
    // The call inside passes seven arguments, so it resolves to the top-level checkout rather than
    // to this one-argument wrapper.
    suspend fun checkout(methodId: Int) { checkout(s, context, pendingTrade, busyState, qrContent, methodList, methodId) }
    // With nothing selected it returns before busy is set, so no spinner appears.
    if (plan == null || chosen == null) return
    busy = true
    try {
        val code = coupon.trim()
        val body = mutableMapOf<String, Any>("plan_id" to plan.id, "period" to chosen.key)
        // never forward a red-packet code against a plan it doesn't cover
        val rp = s.redPacketCode
        // A non-empty coupon is sent unless it is the red-packet code and does not cover this plan
        // and period. Example: the red-packet code with a monthly period is dropped and the order
        // is saved without a coupon.
        if (code.isNotEmpty() && (rp == null || code != rp || s.redPacketAppliesTo(plan.id, chosen))) body["coupon_code"] = code
        // save the order; if the server refuses because of an unpaid or pending order, cancel open orders and retry once
        val saved = try {
            Api.post("user/order/save", body)
        } catch (e: Api.ApiError) {
            // An error without a message cannot be matched, so it is rethrown to the outer
            // handler.
            val m = e.message ?: throw e
            // Only refusals whose message mentions an unpaid or pending order trigger the cleanup
            // and retry. Any other error propagates.
            if (!m.contains("未付款") && !m.contains("开通中")) throw e
            // Every fetched order with status 0 is cancelled. Each cancel failure is swallowed,
            // and the second save is not caught here, so its error reaches the outer catch.
            for (o in Api.get("user/order/fetch").objects()) {
                if (o.int("status") == 0) runCatching { Api.post("user/order/cancel", mapOf("trade_no" to o.str("trade_no"))) }
            }
            Api.post("user/order/save", body)
        }
        // The save response is read as a string and kept as the trade number that checkout posts.
        orderNo = saved.str()
        // A method missing its id becomes 0 and one missing its name becomes an empty string.
        val ms = Api.get("user/order/getPaymentMethod").objects().map { (it.int("id") ?: 0) to (it.str("name") ?: "") }
        // busy is cleared before checkout, which sets it again for its own request and clears it
        // when done.
        busy = false
        // no payment methods → check out with method 0; a single one is used directly
        when (ms.size) {
            0 -> checkout(0)
            1 -> checkout(ms[0].first)
            else -> methods = ms
        }
    } catch (e: Exception) { s.show(e.message ?: "下单失败"); busy = false }
}

/**
 * Names containing usdt, ignoring case, get a vector icon. Every other name gets a one-character
 * glyph from payGlyph.
 */
@Composable
internal fun PayGlyph(name: String, tint: Color) { if (name.contains("usdt", true)) NavaIcon(Ico.tugrik, tint, 19.dp, 20f, 2.3f) else TMid(payGlyph(name), 14, FontWeight.Bold, tint) }

/**
 * Alipay is tested before WeChat, and any name matching neither falls back to the yuan sign.
 */
private fun payGlyph(name: String) = when {
    name.contains("支付宝") || name.contains("alipay", true) -> "支"
    name.contains("微信") || name.contains("wechat", true) -> "微"
    name.contains("usdt", true) -> "₮"
    else -> "¥"
}

/**
 * Applies the same name tests as payGlyph to choose a tint, falling back to the secondary ink
 * colour.
 */
internal fun payTint(name: String) = when {
    name.contains("支付宝") || name.contains("alipay", true) -> Nava.blue
    name.contains("微信") || name.contains("wechat", true) -> Nava.gold
    name.contains("usdt", true) -> Nava.blue
    else -> Nava.ink2
}
