/*
 * Holds the app's UI-facing state in one AndroidViewModel: login, account and subscription, the
 * node list with latency and relay health, red packet and invite prompts, settings, and the VPN
 * connection. Compose-observable fields are written from viewModelScope coroutines. Lasting values
 * go to one private SharedPreferences file, some as JSON under "cache." keys, so a logged-in
 * session can show data before the network answers. Startup restores the token, registers a
 * receiver for the VPN service's state broadcasts, loads the cache, fetches remote config and runs
 * refreshAll. Node refresh feeds pingAll, then checkRelays, which can start a rescue loop that
 * refreshes nodes again; connect builds a config and hands it to GlassVpnService in an Intent,
 * waiting for system VPN consent when needed.
 */
package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.BuildConfig
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.CatalogLine
import cc.hk2026.glasswing.core.CheckinState
import cc.hk2026.glasswing.core.ConfigBuilder
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.NodeParser
import cc.hk2026.glasswing.core.Notice
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.Plan
import cc.hk2026.glasswing.core.RedPacket
import cc.hk2026.glasswing.core.RemoteConfig
import cc.hk2026.glasswing.core.ResiOffer
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.core.Subscribe
import cc.hk2026.glasswing.core.UserInfo
import cc.hk2026.glasswing.core.Way
import cc.hk2026.glasswing.core.WayTest
import cc.hk2026.glasswing.core.Ways
import cc.hk2026.glasswing.core.bool
import cc.hk2026.glasswing.core.long
import cc.hk2026.glasswing.core.obj
import cc.hk2026.glasswing.core.objOrNull
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.core.str
import cc.hk2026.glasswing.core.versionLess
import cc.hk2026.glasswing.vpn.GlassVpnService
import java.time.LocalDate
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 全局状态 = 登录态 / 用户 / 选中节点 / 当前连接 / 模式 / 外观 / 签到。 */
class AppState(app: Application) : AndroidViewModel(app) {
    /**
     * All persisted settings and the auth token share this private preferences file.
     * 本地偏好：跳过的版本、已看公告、邀请频控等
     */
    private val prefs = app.getSharedPreferences("glasswing", Context.MODE_PRIVATE)

    // 登录态
    var loggedIn by mutableStateOf(false)
    /**
     * Restored from cache at startup and replaced by refreshAccount. subscribe?.hasPlan gates node
     * loading, connect, resume and the paid-order check.
     */
    var user by mutableStateOf<UserInfo?>(null)
    var subscribe by mutableStateOf<Subscribe?>(null)
    /**
     * Set true when a refresh fails with an outage while earlier data is still shown. A successful
     * refreshAccount or clearCache sets it back to false.
     */
    var offline by mutableStateOf(false)

    // 货币
    var currency by mutableStateOf("¥")

    // 节点
    val nodes = mutableStateListOf<Node>()
    /** 按节点 tag 分组的可用入口 */
    private var waysByLine: Map<String, List<Way>> = emptyMap()
    /** 线路测速结果 */
    internal val wayTests = mutableMapOf<String, WayTest>()
    /**
     * Restored from prefs. A null id, or an id missing from nodes, means smart selection, and
     * active then falls back to fastest. It is written back by select and by the same-line
     * fallback in refreshNodes.
     */
    var selectedNodeId by mutableStateOf<String?>(prefs.getString("selectedNode", null))
    var refreshingNodes by mutableStateOf(false)
    /**
     * Guards pingAll against overlapping runs; pingAll resets it when it finishes.
     */
    var pinging by mutableStateOf(false)
    /**
     * Wall-clock millis of the last successful node refresh. It stays null while only cached nodes
     * are shown.
     */
    var nodesUpdatedAt by mutableStateOf<Long?>(null)

    // 签到
    var checkin by mutableStateOf<CheckinState?>(null)
    /**
     * True while doCheckin's request runs; the finally block always resets it.
     */
    var checkingIn by mutableStateOf(false)

    // 红包
    var redPacket by mutableStateOf<RedPacket?>(null)
    var redPacketOpen by mutableStateOf(false)
    /**
     * Red packet flow: refreshRedPacket sets tease, unsealRedPacket sets unsealed, and
     * closeRedPacket clears tease, open and unsealed. closeRedPacket also sets done, so this
     * process does not tease again.
     */
    var redPacketTease by mutableStateOf(false)
    var redPacketUnsealed by mutableStateOf(false)
    var redPacketDone by mutableStateOf(false)
    /**
     * Queues an invite attempt that closeRedPacket fires when the packet is dismissed, so the two
     * prompts never stack.
     */
    var inviteAfterRedPacket by mutableStateOf(false)
    /**
     * Code, plan id and price applied from the red packet. redPacketAppliesTo matches only this
     * plan id on the yearly period, and clearRedPacketCode resets all three.
     */
    var redPacketCode by mutableStateOf<String?>(null)
    var redPacketPlanId by mutableStateOf<Int?>(null)
    var redPacketPrice by mutableStateOf(0)

    // 设备标识：and-<androidId>，取不到时用随机 UUID
    // 设备：原 UUID 不变
    private val deviceId: String by lazy {
        // The stored value is used whenever present, so the id stays stable across launches. On
        // first use it is "and-" plus the Settings.Secure android_id, or a random UUID when that
        // is null, and it is then saved.
        prefs.getString("cache.deviceId", null) ?: ("and-" + (Settings.Secure.getString(app.contentResolver, "android_id") ?: UUID.randomUUID().toString()))
            .also { prefs.edit().putString("cache.deviceId", it).apply() }
    }
    /** 设备名：制造商首字母大写 + 型号；
     *  型号已含品牌（"nubia NX769J"）或是 Pixel 时只用型号，免得叠成"nubia nubia NX769J" */
    private val deviceName: String by lazy {
        // MANUFACTURER gets only its first letter uppercased. startsWith with ignoreCase true
        // drops the maker when the model already begins with it, e.g. "nubia" plus "NX769J" gives
        // "Nubia NX769J".
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        if (model.startsWith(Build.MANUFACTURER, true) || model.startsWith("Pixel")) model else "$maker $model"
    }

    // 套餐目录
    var plans by mutableStateOf<List<Plan>>(emptyList())

    // 公告
    var notices by mutableStateOf<List<Notice>>(emptyList())
    // 远程配置
    var remote by mutableStateOf<RemoteConfig?>(null)
    // 公告弹窗
    var showPopup by mutableStateOf(false)
    // 在线更新结果
    var showUpdate by mutableStateOf<Boolean?>(null)

    // 设置
    var routeMode by mutableStateOf(if (prefs.getString("routeMode", "smart") == "global") RouteMode.Global else RouteMode.Smart)
    /**
     * Read in init: when true and logged in, the app connects after the first refresh if the
     * tunnel is still down.
     */
    var autoConnect by mutableStateOf(prefs.getBoolean("autoConnect", false))
    /**
     * cycleAppearance steps through 0, 1 and 2; the default is 1.
     */
    var appearance by mutableStateOf(prefs.getInt("appearance", 1))

    // 界面
    private var tabState by mutableStateOf(Tab.Home)
    /**
     * The public setter wraps tabState so that leaving Home closes a shown red packet. It calls
     * closeRedPacket(false), so leaving the tab queues no invite.
     */
    var tab: Tab
        get() = tabState
        set(value) {
            tabState = value
            // 离开首页时收起红包
            if (value != Tab.Home && (redPacketTease || redPacketOpen)) closeRedPacket(false)
        }
    // 盖在当前 tab 之上的层
    /** 当前弹层，同一时刻只有一个 */
    var overlay by mutableStateOf<Overlay?>(null)
    /**
     * Set only through show, which clears it after 2.4 seconds.
     */
    var toast by mutableStateOf<String?>(null)

    // 当前连接
    var vpn by mutableStateOf(VpnState.Disconnected)
    /** 连接建立的时刻，仅在已连接时非空 */
    var connectedSince by mutableStateOf<Long?>(null)
    /** 待发起的系统 VPN 授权请求 */
    var needsVpnConsent by mutableStateOf<Intent?>(null)

    // 流量：实时速度 + 32 格历史
    var downSpeed by mutableStateOf(0.0)
    var upSpeed by mutableStateOf(0.0)
    /**
     * Fixed windows of 32 per-second byte-rate samples, appended and trimmed by statsLoop. They
     * are reset to zeros once the tunnel is no longer connected.
     */
    var downHistory by mutableStateOf(List(32) { 0.0 })
    var upHistory by mutableStateOf(List(32) { 0.0 })
    // 路由提示
    var routeNotice by mutableStateOf<String?>(null)

    // 接收 VPN 服务的状态广播
    private val receiver = object : BroadcastReceiver() {
        // The "state" extra drives vpn. Any value other than connecting, connected or lines,
        // including a missing extra, counts as disconnected.
        override fun onReceive(c: Context, i: Intent) {
            when (i.getStringExtra("state")) {
                "connecting" -> vpn = VpnState.Connecting
                "connected" -> {
                    vpn = VpnState.Connected
                    // Prefers the start time recorded by the service, so the connection timer
                    // survives a new view model, and falls back to the current time.
                    connectedSince = GlassVpnService.readState(c).second ?: System.currentTimeMillis()
                }
                "lines" -> { viewModelScope.launch { reloadLines() }; return }
                else -> { vpn = VpnState.Disconnected; connectedSince = null }
            }
            // Runs for every state except "lines", whose branch returns early. An error extra is
            // shown as a toast.
            i.getStringExtra("error")?.let { show(it) }   // 连接失败的原因
        }
    }

    /**
     * The single rescue loop started by startRescue. It is cancelled when relays recover or on
     * logout.
     */
    private var rescueJob: Job? = null
    /**
     * The pending auto-clear of the toast. Each new show cancels it, so the newest message gets
     * the full 2.4 seconds.
     */
    private var toastJob: Job? = null
    // 中转挂了时记下用户想连接，恢复后自动连上
    private var connectWhenBack = false
    /**
     * Config and line tag kept while the system VPN consent dialog is open; onVpnConsent consumes
     * them.
     */
    private var pendingConfig: String? = null
    private var pendingTag: String? = null
    /**
     * In-memory copy of the last day trackUse counted, so the per-second stats loop skips the
     * prefs reads within the same day.
     */
    private var useDayMem: String? = null

    /** 中继不可用 */
    var relayDown by mutableStateOf(false)
    /**
     * Ways JSON kept across the consent dialog, next to pendingConfig.
     */
    private var pendingWays = ""
    /**
     * Throttle stamps: relay reports go out at most once per 60 s, and pingIfStale re-pings only
     * after 60 s.
     */
    private var lastReportAt = 0L
    private var lastPingAt = 0L

    /** —— 记住上次会话（含节点列表） —— */
    private fun cachePut(key: String, value: String?) { prefs.edit().putString("cache.$key", value).apply() }
    /**
     * Unparseable JSON gives null instead of throwing, so a corrupt entry is simply skipped.
     */
    private fun cacheGet(key: String): JsonElement? =
        prefs.getString("cache.$key", null)?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }

    /**
     * Restores user and subscription. Nodes are rebuilt only if a raw subscription body is cached
     * and the cached subscription has a plan. An empty or failed parse leaves nodes as they are.
     */
    private fun loadCache() {
        cacheGet("user")?.objOrNull?.let { user = UserInfo.from(it) }
        cacheGet("sub")?.objOrNull?.let { subscribe = Subscribe.from(it) }
        val cached = prefs.getString("cache.subBody", null)
        if (cached != null && subscribe?.hasPlan == true) {
            // A missing servers cache gives an empty server list for the parser.
            val servers = cacheGet("servers")?.objects().orEmpty()
            waysByLine = Way.parse(cacheGet("ways"))
            runCatching { NodeParser.parse(cached, servers) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { parsed ->
                val kept = savedLatencies()
                val keptRelay = savedLatencies("relay.v1")
                nodes.clear()
                // Latencies are keyed by full node id, while ways are looked up by tag, which is
                // the id up to its last '|'.
                nodes.addAll(parsed.map { n ->
                    n.copy(latency = kept[n.id], relayMs = keptRelay[n.id],
                        ways = waysByLine[tagOf(n.id)].orEmpty())
                })
            }
        }
    }

    /**
     * Drops only the session caches. Latencies, the ways cache, the device id and the settings
     * stay.
     */
    private fun clearCache() {
        prefs.edit().remove("cache.user").remove("cache.sub")
            .remove("cache.subBody").remove("cache.servers").apply()
        offline = false
    }

    /** IO 异常，或接口状态为 -1 / 5xx，视为服务中断。 */
    private fun isOutage(e: Exception): Boolean = when (e) {
        is java.io.IOException -> true
        is Api.ApiError -> e.status == -1 || e.status >= 500
        else -> false
    }

    /**
     * true ⇔ 未选中节点，或选中 ID 不在当前节点列表里。
     */
    val smartSelection get() = selectedNodeId?.let { id -> nodes.none { it.id == id } } ?: true
    /**
     * 当前节点：选中的节点，找不到时取最快节点。
     */
    val active: Node? get() = nodes.firstOrNull { it.id == selectedNodeId } ?: fastest
    /** 最快节点：优先直连延迟，其次中转延迟（排除链路失败），都没有就取首个。 */
    val fastest: Node?
        get() = nodes.filter { it.latency != null }.minByOrNull { it.latency!! }
            ?: nodes.filter { it.relayMs != null && !it.chainFailed }.minByOrNull { it.relayMs!! }
            ?: nodes.firstOrNull()

    /**
     * Pairs with the registerReceiver call in init, so the receiver does not outlive the view
     * model.
     */
    override fun onCleared() { getApplication<Application>().unregisterReceiver(receiver) }

    /** 按 VPN 服务记录的状态与系统网络同步；连接中不回退为断开 */
    fun syncVpnState() {
        // The service's "connected" record counts only when the system also shows a VPN-transport
        // network, so a stale record cannot show as connected. A Connecting state is left as it
        // is, so a start in progress is not reset.
        val (s, since) = GlassVpnService.readState(getApplication<Application>())
        if (s == "connected" && isVpnUp()) { vpn = VpnState.Connected; connectedSince = since }
        else if (vpn != VpnState.Connecting) { vpn = VpnState.Disconnected; connectedSince = null }
    }

    /** 系统中是否存在 VPN 传输的网络 */
    private fun isVpnUp(): Boolean {
        // Checks every network the ConnectivityManager knows, not just the default one.
        val cm = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java)!!
        return cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
    }

    //
    // 邀请好友
    //

    /** 邀请接口回包，弹气泡时展示。 */
    var inviteInfo by mutableStateOf<JsonObject?>(null)

    /** 邀请气泡是否显示。 */
    var invitePrompt by mutableStateOf(false)

    /** 全屏邀请海报是否打开。 */
    var posterOpen by mutableStateOf(false)

    /**
     * Any failure, including a non-object response, leaves remote unchanged and skips the update
     * and popup checks.
     */
    suspend fun loadRemoteConfig() {
        val cfg = runCatching {
            RemoteConfig.from(Api.get("app/config") as JsonObject)
        }.getOrNull() ?: return
        remote = cfg
        // 远端下发默认路由模式：用户从没手选过才生效，本地选择永远赢
        if (!prefs.contains("routeMode") && cfg.defaultRouteMode == "global") routeMode = RouteMode.Global
        // showUpdate becomes true for a forced update and false for an optional one, and otherwise
        // stays null. A forced update is shown even if the user skipped that version.
        cfg.android?.let { a ->
            val remoteVer = a.latest ?: return@let
            // Nothing happens unless the remote latest is newer than the installed version.
            if (!versionLess(BuildConfig.VERSION_NAME, remoteVer)) return@let
            // 低于最低版本即强制更新
            val force = a.min?.let { versionLess(BuildConfig.VERSION_NAME, it) } ?: false
            if (force || prefs.getString("skippedVersion", null) != remoteVer) showUpdate = force
        }
        // The popup shows once per popupId, because dismissPopup stores that id as seen.
        if (cfg.popupEnabled && prefs.getString("seenPopup", null) != cfg.popupId) showPopup = true
    }

    fun dismissPopup() {
        prefs.edit().putString("seenPopup", remote?.popupId).apply(); showPopup = false
    }

    /** 邀请时机结算：按服务端 invitePromptMode 判断是否弹邀请气泡。频控只在真弹气泡时落。 */
    fun inviteMoment(kind: String) {
        // Without remote config no invite is considered at all.
        val mode = remote?.invitePromptMode ?: return
        // While a red packet is showing, no prompt appears. Non-paid moments only set the flag
        // that closeRedPacket acts on later.
        if (redPacketTease || redPacketOpen) {
            // 红包展示中让位：非付费节点记下，红包结束后再弹
            if (kind != "paid") inviteAfterRedPacket = true
            return
        }
        if (!loggedIn || mode == "off" || invitePrompt || posterOpen) return
        if (prefs.getBoolean("invite.off", false)) return // 不再提醒：永久静音，任何节点均不弹
        // 会话去重：同节点同天只给一次机会
        if (!inviteTried.add(kind + "@" + today())) return
        // The kind@day key is taken before canShow is checked, so a moment refused by the mode
        // rules is not retried that day in this process.
        val shown = prefs.getInt("invite.count", 0)
        // daily: only the start moment, once per calendar day. once: only start, and only while
        // the count is 0. Other modes: non-start moments, at most 3 prompts in all, each kind
        // once, at least 2 days (paid) or 7 days since the last one. E.g. a "days" moment 5 days
        // after a prompt is refused.
        val canShow = when (mode) {
            "daily" -> kind == "start" && prefs.getString("invite.lastDay", null) != today() // 每天开 app 一次
            "once" -> kind == "start" && shown == 0 // 从未弹过时开 app 弹一次；之后不弹
            // 其余节点：最多 3 次、每节点一次；付费节点间隔 2 天，其余 7 天
            else -> kind != "start" && shown < 3 && prefs.getBoolean("invite.done.$kind", false) == false &&
                (System.currentTimeMillis() - prefs.getLong("invite.lastAt", 0)) >= (if (kind == "paid") 2 else 7) * 1000L * 60 * 60 * 24
        }
        if (!canShow) return
        // Counters are written only after the server confirms the gift is enabled and no other
        // layer appeared during the fetch, so a refused prompt uses no quota.
        viewModelScope.launch {
            // 代理账号或未开启见面礼时不弹
            val info = runCatching { Api.get("app/invite").objOrNull }.getOrNull() ?: return@launch
            val gift = info.obj("gift")
            // Agent accounts, or a gift not explicitly enabled, end the attempt.
            if (gift?.bool("agent") == true || gift?.bool("enabled") != true) return@launch
            if (invitePrompt || posterOpen || redPacketTease || redPacketOpen) return@launch // 拉取期间已有其他层弹出则不叠加
            if (kind == "start" && (showPopup || showUpdate != null)) return@launch // 开 app 时与更新/公告弹窗互斥
            prefs.edit().putInt("invite.count", shown + 1).putLong("invite.lastAt", System.currentTimeMillis())
                .putString("invite.lastDay", today()).putBoolean("invite.done.$kind", true).apply()
            // inviteInfo is set before invitePrompt, so the bubble has its data when it appears.
            inviteInfo = info; invitePrompt = true
        }
    }

    /**
     * Only hides the bubble; the counters recorded when it appeared stay as they are.
     */
    fun inviteLater() {
        invitePrompt = false
    }

    /** 不再提醒：永久静音全节点，仍可在「我的」手动生成海报。 */
    fun inviteNever() {
        // The invite.off flag is checked first in both inviteMoment and checkPaidMoment.
        prefs.edit().putBoolean("invite.off", true).apply(); invitePrompt = false
        show("好的，不再提醒。随时可在「我的 › 邀请好友」生成海报")
    }

    fun openPoster() {
        invitePrompt = false; posterOpen = true
    }

    /** 付费节点触发邀请时机。 */
    fun onPaid() {
        inviteMoment("paid")
    }

    /** smart 模式下每天查一次订单：近三天有已付款订单则按付费节点触发。 */
    private suspend fun checkPaidMoment() {
        // Runs only in smart mode, with a plan, before any paid prompt and at most once per day.
        // The day is marked before the request, so a failed fetch is not retried that day.
        if (remote?.invitePromptMode != "smart" || prefs.getBoolean("invite.done.paid", false) ||
            prefs.getBoolean("invite.off", false)
        ) return
        if (subscribe?.hasPlan != true || prefs.getString("invite.paidCheckDay", null) == today()) return
        prefs.edit().putString("invite.paidCheckDay", today()).apply()
        // 259200 seconds is three days, compared against created_at as Unix seconds.
        val since = System.currentTimeMillis() / 1000 - 259200
        val paid = runCatching {
            // An order counts as paid if its status is "3" or "4", its total_amount is positive
            // and it is recent. Missing numbers read as 0 and fail the check.
            Api.get("user/order/fetch").objects().any { order ->
                (order.str("status") == "3" || order.str("status") == "4") &&
                    (order.long("total_amount") ?: 0L) > 0L && (order.long("created_at") ?: 0L) >= since
            }
        }.getOrDefault(false)
        if (paid) onPaid()
    }

    /** 成功用过一次即记；新日才结算一次 */
    private fun trackUse() {
        // Counts distinct days with traffic. The third such day and every later new day try the
        // "days" moment, which inviteMoment may still refuse.
        val day = today()
        if (day == useDayMem) return
        useDayMem = day
        if (prefs.getString("invite.lastUseDay", null) == day) return
        val days = prefs.getInt("invite.useDays", 0) + 1
        prefs.edit().putString("invite.lastUseDay", day).putInt("invite.useDays", days).apply()
        if (days >= 3) inviteMoment("days")
    }

    /** 邀请会话去重（进程级，冷启清零）：每节点同天只触发一次 */
    private val inviteTried = mutableSetOf<String>()

    /**
     * An ISO date in the device's default time zone. It is the day key for all the daily limits
     * above.
     */
    private fun today(): String = LocalDate.now().toString()

    /**
     * Stores the remote latest version, so loadRemoteConfig offers it again only if it becomes
     * forced.
     */
    fun skipUpdate() {
        prefs.edit().putString("skippedVersion", remote?.android?.latest).apply()
        showUpdate = null
    }

    // 并行刷新各项数据，之后依次刷新签到、红包与节点，各步失败都会被忽略。
    suspend fun refreshAll() {
        // Seven tasks run concurrently in viewModelScope, and each await is wrapped, so one
        // failure does not stop the others. The later steps run in order: check-in reads remote
        // and loggedIn, refreshNodes reads the subscription from refreshAccount, and the red
        // packet state decides whether the start invite waits.
        listOf(
            viewModelScope.async { refreshAccount() },
            viewModelScope.async { refreshPlans() },
            viewModelScope.async {
                notices = runCatching {
                    Api.get("user/notice/fetch").objects().map {
                        // Non-numeric ids become 0 and missing text becomes empty.
                        Notice(it.str("id")?.toIntOrNull() ?: 0, it.str("title").orEmpty(), it.str("content").orEmpty(), it.str("created_at")?.toLongOrNull())
                    }
                }.getOrElse { emptyList() }
            },
            viewModelScope.async {
                // Registers this device only when logged in; the result is ignored.
                if (loggedIn) runCatching {
                    Api.post("app/device", mapOf("device_id" to deviceId, "device_name" to deviceName, "platform" to "android", "os" to "Android ${Build.VERSION.RELEASE}", "app_version" to BuildConfig.VERSION_NAME))
                }
            },
            viewModelScope.async { refreshCatalog() },
            viewModelScope.async { refreshResidential() },
            viewModelScope.async { refreshRouteNotice() },
        ).forEach { runCatching { it.await() } }
        runCatching { refreshCheckin() }
        runCatching { refreshRedPacket() }
        runCatching { refreshNodes() }
        // If a red packet is being shown, the start moment is deferred until it closes.
        if (!redPacketTease && !redPacketOpen) {
            inviteMoment("start")
        } else {
            inviteAfterRedPacket = true // 红包时刻之后再邀请
        }
        // Runs after nodes so it sees the fresh subscription.
        checkPaidMoment()
    }

    /**
     * When logged out, the packet and its layers are cleared without calling closeRedPacket, so no
     * invite is queued.
     */
    suspend fun refreshRedPacket() {
        if (!loggedIn) {
            redPacket = null
            redPacketTease = false
            redPacketOpen = false
            return
        }
        // A failed or non-object response makes redPacket null, which closes any packet being
        // shown below.
        redPacket = runCatching { RedPacket.from(Api.get("app/redpacket") as JsonObject) }.getOrNull()
        val packet = redPacket
        // endsAt is compared with the current Unix seconds; a packet whose end has passed is
        // treated as absent.
        if (packet == null || !packet.show || packet.endsAt <= System.currentTimeMillis() / 1000) {
            if (redPacketTease || redPacketOpen) {
                closeRedPacket()
            }
            return
        }
        // redPacketDone stops a second tease after the user closed one. Starting the tease also
        // queues the post-packet invite.
        if (!redPacketDone && !redPacketOpen && !redPacketTease) {
            inviteAfterRedPacket = true
            redPacketUnsealed = false
            redPacketTease = true
        }
    }

    fun unsealRedPacket() {
        // Checks again when the user acts, since the packet may have expired after it was teased.
        val packet = redPacket
        if (packet == null || !packet.show || packet.endsAt <= System.currentTimeMillis() / 1000) {
            closeRedPacket()
            return
        }
        redPacketUnsealed = true
    }

    /**
     * Reads the queued flag before clearing it. With queueInvite true, the redpacket moment is
     * tried first and then start; inviteMoment's own rules decide which, if either, shows.
     */
    fun closeRedPacket(queueInvite: Boolean = true) {
        val openedInvite = inviteAfterRedPacket
        redPacketOpen = false
        redPacketTease = false
        redPacketUnsealed = false
        redPacketDone = true
        inviteAfterRedPacket = false
        if (queueInvite && openedInvite) {
            inviteMoment("redpacket")
            inviteMoment("start")
        }
    }

    fun redPacketAppliesTo(planId: Int?, period: Period): Boolean =
        redPacketCode != null && planId != null && planId == redPacketPlanId && period == Period.Year

    fun redPacketValidNow(): Boolean {
        val packet = redPacket ?: return false
        return packet.show && packet.endsAt > System.currentTimeMillis() / 1000
    }

    fun clearRedPacketCode() {
        redPacketCode = null
        redPacketPlanId = null
        redPacketPrice = 0
    }

    /** Loads the route notice for logged-in users; a blank message clears it. */
    suspend fun refreshRouteNotice() {
        // Logged-out users get no notice. A failed request keeps the current one.
        if (!loggedIn) { routeNotice = null; return }
        val data = runCatching { Api.get("app/route") as? JsonObject }.getOrNull() ?: return
        val msg = data.str("message")
        routeNotice = msg?.takeIf { it.isNotBlank() }
    }

    // 每日签到
    suspend fun refreshCheckin() {
        // Check-in exists only when remote config enables it, so it stays null until remote has
        // loaded.
        if (remote?.checkinEnabled != true || !loggedIn) { checkin = null; return }
        checkin = runCatching {
            CheckinState.from(Api.get("app/checkin", mapOf("device_id" to deviceId)) as JsonObject)
        }.getOrNull()
    }

    suspend fun doCheckin() {
        checkingIn = true
        try {
            checkin = CheckinState.from(Api.post("app/checkin", mapOf("device_id" to deviceId)) as JsonObject)
            // Shows 60 minutes when the response has no minutes value.
            show("签到成功，免费体验 ${checkin?.minutes ?: 60} 分钟")
            // The free time granted changes the subscription, so account and nodes are reloaded.
            refreshAccount(); refreshNodes()                 // 免费时长到账
            if ((checkin?.daysUsed ?: 0) >= 3) inviteMoment("days")
        } catch (e: Exception) {
            // On failure the server message is shown, and the state is re-read so the button
            // matches the server.
            show(e.message ?: "签到失败")
            refreshCheckin()                                  // 刷新状态
        } finally { checkingIn = false }
    }

    // MARK: Refresh
    suspend fun refreshAccount() {
        // Both requests must succeed before either value is stored, so user and subscribe never
        // mix a fresh and a stale response.
        try {
            val u = Api.get("user/info") as JsonObject
            val s = Api.get("user/getSubscribe") as JsonObject
            user = UserInfo.from(u); subscribe = Subscribe.from(s)
            cachePut("user", u.toString()); cachePut("sub", s.toString()); offline = false
            // The currency symbol is optional: a failed request or an empty symbol keeps the
            // current one.
            runCatching { (Api.get("user/comm/config") as? JsonObject)?.str("currency_symbol") }.getOrNull()
                ?.takeIf { it.isNotEmpty() }?.let { currency = it }
        } catch (e: Exception) {
            // An outage with a known subscription only switches to offline mode
            if (isOutage(e) && subscribe != null) { offline = true }
            else handle(e)
        }
    }

    // --- Lines & residential entry (app/lines + app/resi) ---

    var catalog by mutableStateOf<List<CatalogLine>>(emptyList())

    /** Catalog lines that have no matching node (same country code and name). */
    val lockedLines: List<CatalogLine>
        get() {
            // The match key joins country code and name with '|'. A catalog line whose key matches
            // no node is locked.
            val owned = nodes.map { "${it.cc}|${it.name}" }.toSet()
            return catalog.filter { "${it.cc}|${it.displayName}" !in owned }
        }

    /** List every line + the residential offer from the app API (best-effort). */
    suspend fun refreshCatalog() {
        // A missing lines array keeps the old catalog. resiOffer, however, is always reassigned
        // and becomes null when there is no residential object.
        val o = runCatching { Api.get("app/lines") as? JsonObject }.getOrNull() ?: return
        o["lines"]?.objects()?.let { arr ->
            catalog = arr.map { CatalogLine(it.str("name") ?: "", (it["tags"] as? JsonArray)?.mapNotNull { x -> x.str() } ?: emptyList()) }
        }
        resiOffer = (o["residential"] as? JsonObject)?.let { ResiOffer.from(it) }
    }

    var resiOffer by mutableStateOf<ResiOffer?>(null)
    var resiMine by mutableStateOf<String?>(null)
    var resiWaiting by mutableStateOf(false)

    /** Plan id of the residential offer, set after a residential request. */
    var preferredPlanId by mutableStateOf<Int?>(null)

    /**
     * Unlike refreshCatalog, a missing offer keeps the previous resiOffer.
     */
    suspend fun refreshResidential() {
        if (!loggedIn) return
        val o = runCatching { Api.get("app/resi") as? JsonObject }.getOrNull() ?: return
        resiMine = o.obj("mine")?.str("country_name")
        // Only a literal true counts as waiting.
        resiWaiting = o.bool("waiting") == true
        (o["offer"] as? JsonObject)?.let { resiOffer = ResiOffer.from(it) }
    }

    /** Records the residential country preference, picks the offered plan and switches to the plans tab. Returns true on success. */
    suspend fun startResidential(country: String): Boolean {
        // Only the prefer request can fail here. preferredPlanId is null if no offer was loaded.
        try {
            Api.post("app/resi/prefer", mapOf("country" to country))
            preferredPlanId = resiOffer?.planId          // pick the offered plan
            tab = Tab.Plans                              // switch to the plans tab
            return true
        } catch (e: Exception) { show(e.message ?: "暂时无法开通"); return false }
    }

    suspend fun refreshPlans() {
        try {
            // On success the list is replaced as a whole; plans are not merged.
            plans = Api.get("user/plan/fetch").objects().map { Plan.from(it) }
        } catch (e: Exception) {
            // On an outage with a subscription already known, go offline instead of reporting the error.
            if (isOutage(e) && subscribe != null) offline = true else handle(e)
        }
    }

    /**
     * With no URL or no plan, nodes are cleared and the method returns without touching
     * refreshingNodes.
     */
    suspend fun refreshNodes() {
        val url = subscribe?.subscribeUrl ?: run { nodes.clear(); return }
        if (subscribe == null || !subscribe!!.hasPlan) { nodes.clear(); return }
        refreshingNodes = true
        try {
            // A failed subscription fetch goes to the catch block. The server list and the
            // endpoints are optional extras.
            val body = Api.subscription(url)
            val serversBody = runCatching { Api.get("user/server/fetch") }.getOrNull()
            val servers = serversBody?.objects().orEmpty()
            // Parsing runs on the Default dispatcher, off the main thread.
            val parsed = withContext(Dispatchers.Default) { parseNodes(body, servers) }
            // Cache the raw bodies only when they produced nodes.
            if (parsed.isNotEmpty()) {
                cachePut("subBody", body)
                if (serversBody != null) cachePut("servers", serversBody.toString())
            }
            // Endpoint lines — best effort. A failure keeps the current lines.
            val waysBody = runCatching { Api.get("app/endpoints") }.getOrNull()
            if (waysBody != null) {
                waysByLine = Way.parse(waysBody)
                cachePut("ways", waysBody.toString())
            }
            // Per-node state carries over by id from the list being replaced, falling back to
            // saved latencies. A chosen via survives only if the new ways still contain its key.
            val prevById = nodes.associateBy { it.id }
            val savedLat = savedLatencies()
            val savedRelay = savedLatencies("relay.v1")
            nodes.clear()
            nodes += parsed.map { n ->
                val ways = waysByLine[tagOf(n.id)].orEmpty()
                val lat = prevById[n.id]?.latency ?: savedLat[n.id]
                val relay = prevById[n.id]?.relayMs ?: savedRelay[n.id]
                val chainFailed = prevById[n.id]?.chainFailed ?: false
                val via = prevById[n.id]?.via?.takeIf { v -> ways.any { it.key == v } }
                n.copy(latency = lat, relayMs = relay, chainFailed = chainFailed, ways = ways, via = via)
            }
            // Set only after a fresh list has been built.
            nodesUpdatedAt = System.currentTimeMillis()
            // If the saved node is gone, fall back to the first node on the same line.
            selectedNodeId?.let { sel ->
                if (nodes.none { it.id == sel }) {
                    // A missing selection moves to the first node with the same tag, e.g. "T|a"
                    // moves to "T|b". If there is none, the id is kept and active falls back to
                    // fastest.
                    nodes.firstOrNull { tagOf(it.id) == tagOf(sel) }
                         ?.let { selectedNodeId = it.id; prefs.edit().putString("selectedNode", it.id).apply() }
                }
            }
            // If a tunnel is already up, have the service check its line again.
            if (vpn == VpnState.Connected) {
                // Asks a running tunnel to check its line against the new list; a failure to reach
                // the service is ignored.
                runCatching {
                    val app = getApplication<Application>()
                    app.startService(
                        Intent(app, GlassVpnService::class.java).setAction("cc.hk2026.glasswing.CHECK_LINE")
                    )
                }
            }
            pingAll()
        } catch (e: Exception) {
            // On an outage with nodes already shown, keep them and go offline; otherwise report the error.
            if (isOutage(e) && nodes.isNotEmpty()) {
                // Cached nodes stay during an outage. pingAll still runs, so checkRelays can
                // detect that all relays are down and start the rescue.
                offline = true
                pingAll()
            } else {
                handle(e)
            }
        } finally {
            refreshingNodes = false
        }
    }

    /** VPN 服务换线后（"lines" 广播）重新拉取线路与入口 */
    suspend fun reloadLines() = refreshNodes()

    // 按节点 id 持久化的上次测速结果（毫秒）
    private fun savedLatencies(key: String = "latency.v2"): Map<String, Int> = runCatching {
        (Json.parseToJsonElement(prefs.getString(key, "{}") ?: "{}") as JsonObject)
            .mapNotNull { (id, value) -> value.long()?.let { id to it.toInt() } }
            .toMap()
    }.getOrDefault(emptyMap())

    private fun saveLatencies(key: String, values: Map<String, Int>) {
        prefs.edit().putString(key, JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString()).apply()
    }

    /**
     * Two passes over one snapshot: measureRelays gets the snapshot and a mutable copy of saved
     * relay times, which is then persisted under relay.v1. Direct latency then goes through
     * pingNodes against the remote test URL or the default 204 endpoint.
     */
    suspend fun pingAll() {
        if (nodes.isEmpty() || pinging) return
        pinging = true
        val snapshot = nodes.toList()
        // 并发测量各节点中转的延迟，结果并入上次保存的数据
        val savedRelay = savedLatencies("relay.v1").toMutableMap()
        coroutineScope { measureRelays(snapshot, this@AppState, savedRelay).joinAll() }
        saveLatencies("relay.v1", savedRelay)
        val latencyTestUrl = remote?.latencyTestUrl ?: "https://www.gstatic.com/generate_204"
        // Uses the live copy of each snapshot node so relay values written meanwhile are kept. A
        // node removed meanwhile is pinged from its snapshot copy.
        val current = snapshot.map { node -> nodes.firstOrNull { it.id == node.id } ?: node }
        val results = withContext(Dispatchers.IO) { pingNodes(current, latencyTestUrl) }
        val saved = savedLatencies().toMutableMap()
        // 测速期间列表可能已被刷新，只写回 id 仍对得上的位置
        results.forEachIndexed { i, ms ->
            if (i < nodes.size && nodes[i].id == snapshot[i].id) {
                // Results are index-aligned with the snapshot. A result is written only where the
                // live list still has the same id at that index. A null result deletes the saved
                // latency.
                nodes[i] = nodes[i].copy(latency = ms)
                val id = snapshot[i].id
                if (ms != null) saved[id] = ms else saved.remove(id)
            }
        }
        // 只要有节点测通，其余没有结果的节点就标记为失败
        val anyMeasured = nodes.any { it.latency != null }
        // E.g. 5 nodes with 2 answering: the other 3 get failed set to true. If none answered,
        // none are marked failed.
        for (i in nodes.indices) {
            nodes[i] = nodes[i].copy(failed = anyMeasured && nodes[i].latency == null)
        }
        saveLatencies("latency.v2", saved)
        lastPingAt = System.currentTimeMillis()
        pinging = false
        // pinging is cleared before the relay check, so a rescue refresh can ping again.
        checkRelays()
    }

    // 是否有一条非 VPN 的可上网网络
    private fun phoneOnline(): Boolean {
        // Looks for an internet-capable network that is not the VPN itself.
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java)!!
        return cm.allNetworks.any {
            val caps = cm.getNetworkCapabilities(it)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    /**
     * Decides relay health per host: a host is healthy if any of its ways, or else any node on it,
     * answered.
     */
    private fun checkRelays() {
        if (nodes.isEmpty() || offline || !loggedIn) return
        // 有 way 测试结果时按 host 汇总；否则退回节点自身的 relay 测速结果
        val wayResults = nodes.flatMap { it.allWays }.mapNotNull { way -> wayTests[way.key]?.let { way.host to (it.ms != null) } }
        // Way test results win when there are any; otherwise nodes are grouped by host using their
        // relayMs.
        val byHost = if (wayResults.isNotEmpty()) {
            wayResults.groupBy({ it.first }, { it.second })
        } else {
            nodes.groupBy({ it.host }, { it.relayMs != null })
        }
        val healthy = byHost.filterValues { it.any { ok -> ok } }.keys
        val failing = byHost.keys - healthy
        // allDown also requires the phone itself to be online, so losing every network never
        // starts a rescue.
        val allDown = healthy.isEmpty() && phoneOnline()
        // Reports when some host fails, or on the recovery edge; reportRelays throttles it.
        if (failing.isNotEmpty() || relayDown && !allDown) reportRelays(healthy, failing)
        // Acts only on edges: entering the down state starts the rescue once, and leaving it
        // cancels the rescue.
        if (allDown && !relayDown) {
            relayDown = true
            startRescue()
        } else if (!allDown && relayDown) {
            relayDown = false
            rescueJob?.cancel()
            // A connect deferred during the outage runs now, but only if the tunnel is still fully
            // disconnected.
            if (connectWhenBack) {
                connectWhenBack = false
                if (vpn == VpnState.Disconnected) {
                    show("线路已恢复，正在连接")
                    connect()
                }
            }
        }
    }

    // 上报各 host 的连通情况，至多每分钟一次，失败时忽略
    private fun reportRelays(ok: Set<String>, fail: Set<String>) {
        // Both the throttle check and the timestamp are on the calling thread, before the request
        // is launched.
        if (System.currentTimeMillis() - lastReportAt < 60_000) return
        lastReportAt = System.currentTimeMillis()
        viewModelScope.launch {
            runCatching {
                Api.post(
                    "app/relay-report",
                    mapOf("device_id" to deviceId, "ok" to ok.toList(), "fail" to fail.toList()),
                )
            }
        }
    }

    // 线路全部不可用时每 45 秒刷新一次节点，最多持续 30 分钟
    private fun startRescue() {
        // At most one loop runs. It ends when relayDown clears, when checkRelays cancels it, or
        // after 30 minutes, which at 45 s per refresh is about 40 tries.
        if (rescueJob?.isActive == true) return
        rescueJob = viewModelScope.launch {
            val deadline = System.currentTimeMillis() + 30 * 60_000
            while (relayDown && System.currentTimeMillis() < deadline) {
                delay(45_000)
                refreshNodes()
            }
        }
    }

    /**
     * Drops the last '|' segment; an id without '|' is its own tag.
     */
    private fun tagOf(nodeId: String): String = nodeId.substringBeforeLast('|')

    // 构造线路选择的 JSON（首选线 + 其余按测速排序的备用线），交给后台服务做救援换线；
    // 只有一条线时没有可换的，返回空串
    private fun waysPayload(node: Node): String {
        // The primary is node.way, or else the first way, and the rest come in the order
        // Ways.ordered gives from the tests.
        if (node.ways.size < 2) return ""
        val primary = node.way ?: node.ways.first()
        val rest = Ways.ordered(node.ways.filter { it.key != primary.key }, wayTests)
        // The way whose key equals node.endpoint keeps the node's outbound. The other ways get an
        // outbound that Ways.outbound derives from it.
        return JsonArray(
            (listOf(primary) + rest).map { w ->
                JsonObject(
                    mapOf(
                        "key" to JsonPrimitive(w.key),
                        "rank" to JsonPrimitive(w.rank),
                        "primary" to JsonPrimitive(w.primary),
                        "outbound" to if (w.key == node.endpoint) node.outbound
                        else Ways.outbound(node.outbound, w),
                    ),
                )
            },
        ).toString()
    }

    // 距上次测速超过一分钟才重新测
    suspend fun pingIfStale() {
        // lastPingAt is set only when pingAll finishes, so a run in progress counts as stale but
        // is blocked by pinging.
        if (System.currentTimeMillis() - lastPingAt > 60_000) pingAll()
    }

    /**
     * Connecting counts as connected here, so tapping during a start disconnects.
     */
    fun toggle() = if (vpn == VpnState.Disconnected) connect() else disconnect()

    /**
     * Order matters: the plan check comes first, then picking a node, then the relay outage check,
     * and only then config building and the consent check.
     */
    fun connect() {
        // 没有套餐：能签到就提示签到体验，否则引导去开通
        if (subscribe?.hasPlan != true) {
            val cin = checkin
            if (cin?.canCheckin == true) {
                show("今天还没签到，签到即可免费体验 ${checkin?.minutes ?: 60} 分钟")
            } else {
                show("还没有可用套餐，先去「会员」开通")
                tab = Tab.Plans
            }
            return
        }
        // active may be the fastest node rather than a chosen one.
        val primary = active ?: run { show("暂无可用线路，请下拉刷新"); return }
        // 中转连不上：先启动救援换线，恢复后再自动连接
        if (relayDown) {
            // No config is built; checkRelays calls connect again on recovery.
            connectWhenBack = true
            show("线路暂时连不上，正在自动切换备用线路，恢复后会自动连接")
            startRescue()
            return
        }
        // 所有节点及其备用线路的 host，一并交给配置生成
        val backups = nodes.flatMap { n -> n.allWays.map { it.host } + n.host }.distinct()
        // Backups hold every host of every node and way, without duplicates. The primary is passed
        // with its activeOutbound.
        val config = ConfigBuilder.build(
            primary.copy(outbound = primary.activeOutbound), routeMode, backups,
        )
        val ways = waysPayload(primary)
        // VPN 权限：仅在系统尚未同意时才申请（已同意后 prepare 返回 null）
        VpnService.prepare(getApplication())?.let {
            // Everything needed to start is kept until the consent result arrives; the returned
            // Intent is launched by the UI.
            pendingConfig = config
            pendingTag = tagOf(primary.id)
            pendingWays = ways
            needsVpnConsent = it
            return
        }
        // Consent already given: start right away.
        startService(config, tagOf(primary.id), ways)
    }

    /**
     * pendingConfig is consumed either way, so a repeated callback cannot start twice.
     */
    fun onVpnConsent(granted: Boolean) {
        needsVpnConsent = null
        val config = pendingConfig
        pendingConfig = null
        if (granted && config != null) {
            startService(config, pendingTag, pendingWays)
        } else {
            show("需要允许建立 VPN 连接才能使用")
        }
    }

    /**
     * wantVpn is set before starting. disconnect clears it and resumeIfDropped reads it.
     */
    private fun startService(config: String, tag: String?, ways: String? = "") {
        val app = getApplication<Application>()
        // 标记「用户期望保持连接」：进程被系统杀掉后再拉起时据此恢复
        prefs.edit().putBoolean("wantVpn", true).apply()
        // Shows Connecting at once; the service's broadcasts move it on from there.
        vpn = VpnState.Connecting
        val intent = Intent(app, GlassVpnService::class.java)
            .setAction("cc.hk2026.glasswing.START")
            .putExtra("config", config)
        // 有订阅地址和 tag 时才带上换线所需的上下文
        subscribe?.subscribeUrl?.let { url ->
            if (tag != null) {
                intent.putExtra("sub_url", url)
                    .putExtra("tag", tag)
            }
        }
        // Ways defaults to "", meaning no alternatives. The auth token falls back to an empty
        // string.
        intent.putExtra("ways", ways)
            .putExtra("auth", Api.token ?: "")
            .putExtra("device", deviceId)
        ContextCompat.startForegroundService(app, intent)
    }

    /**
     * Does not set vpn itself; the new state comes back through the receiver.
     */
    fun disconnect() {
        val app = getApplication<Application>()
        prefs.edit().putBoolean("wantVpn", false).apply()
        app.startService(
            Intent(app, GlassVpnService::class.java).setAction("cc.hk2026.glasswing.STOP"),
        )
    }

    // 上次仍处于连接期望但 VPN 已断开时，静默重建（系统 prepare 为空时才能免交互启动）；
    // 已经连着的不碰
    private fun resumeIfDropped() {
        // Silent resume needs all four: a wish to stay connected, a down tunnel, consent already
        // given, and a plan with nodes.
        if (!prefs.getBoolean("wantVpn", false)) return
        if (vpn != VpnState.Disconnected) return
        if (VpnService.prepare(getApplication()) != null) return
        if (subscribe?.hasPlan == true && nodes.isNotEmpty()) connect()
    }

    // 切换线路；VPN 在连时按新线路重连
    fun select(id: String?) {
        // The id is persisted even when null, which means smart selection.
        selectedNodeId = id
        prefs.edit().putString("selectedNode", id).apply()
        // The toast names the node that active resolves to.
        active?.let { show(if (id == null) "已切换到 智能选择" else "已切换到 ${it.name}") }
        reconnectIfNeeded()
    }

    /**
     * The choice is stored, so later remote defaults no longer override it.
     */
    fun changeMode(m: RouteMode) {
        routeMode = m
        prefs.edit().putString("routeMode", if (m == RouteMode.Global) "global" else "smart").apply()
        reconnectIfNeeded()
    }

    fun setAuto(v: Boolean) {
        autoConnect = v
        prefs.edit().putBoolean("autoConnect", v).apply()
    }

    fun cycleAppearance() {
        // Wraps 2 back to 0.
        appearance = (appearance + 1) % 3
        prefs.edit().putInt("appearance", appearance).apply()
    }

    private fun reconnectIfNeeded() {
        if (vpn == VpnState.Disconnected) return
        // Runs only when the tunnel is connecting or connected. After 800 ms, connect rebuilds the
        // config from the current selection and mode.
        viewModelScope.launch { disconnect(); delay(800); connect() }
    }

    /**
     * Keeps Api.token, the stored auth value and loggedIn in step.
     */
    private fun saveToken(token: String?) {
        Api.token = token
        prefs.edit().putString("auth", token).apply()
        loggedIn = token != null
    }

    /**
     * The token is read from auth_data; a response without it stores null, leaving loggedIn false.
     * Any exception, including one from refreshAll, is shown and returns false.
     */
    private suspend fun authCall(block: suspend () -> JsonElement): Boolean = try {
        val data = block().objOrNull
        saveToken(data?.str("auth_data"))
        refreshAll()
        true
    } catch (e: Exception) {
        show(e.message ?: "登录失败"); false
    }

    suspend fun login(email: String, password: String) = authCall { loginRequest(email, password) }

    suspend fun register(email: String, password: String, code: String?, invite: String?) =
        authCall { registerRequest(email, password, code.orEmpty(), invite.orEmpty()) }

    // 游客登录：用设备标识换取登录凭证
    suspend fun guestLogin(): Boolean {
        // The device id serves as the guest credential.
        val ok = authCall { Api.post("app/guest", mapOf("device_id" to deviceId)) }
        if (ok) show("已用游客身份登录")
        return ok
    }

    /**
     * Falls back to guest.example when remote has no guest domain.
     */
    val isGuest: Boolean get() = user?.email?.lowercase()?.endsWith("@${remote?.guestDomain ?: "guest.example"}") == true

    suspend fun sendCode(email: String): Boolean {
        return try {
            Api.post("passport/comm/sendEmailVerify", mapOf("email" to email))
            show("验证码已发送"); true
        } catch (e: Exception) { show(e.message ?: "发送失败"); false }
    }

    fun logout() {
        // Disconnects first while the token and device data are still there, then clears the
        // token, caches and every session flag.
        disconnect(); saveToken(null); clearCache()
        user = null; subscribe = null; nodes.clear(); plans = emptyList(); notices = emptyList()
        tab = Tab.Home; invitePrompt = false; posterOpen = false; inviteInfo = null
        relayDown = false; connectWhenBack = false; rescueJob?.cancel()
        redPacket = null; redPacketTease = false; redPacketOpen = false; redPacketUnsealed = false; redPacketDone = false
        inviteAfterRedPacket = false; redPacketCode = null; redPacketPlanId = null; redPacketPrice = 0
    }

    suspend fun deleteAccount() {
        // Logs out only after the server confirms the deletion.
        try { Api.post("app/account/delete"); logout(); show("账号已删除") }
        catch (e: Exception) { show(e.message ?: "删除失败") }
    }

    fun getCurrentSessionId(): Int? {
        val token = Api.token ?: return null
        // E.g. "Bearer 42|abc" gives 42; a part before '|' that is not an integer gives null.
        return token.removePrefix("Bearer ").substringBefore("|").toIntOrNull()
    }

    private fun handle(e: Exception) {
        // An unauthorized response while logged in drops the token instead of showing the raw
        // message.
        if (e is Api.ApiError && e.unauthorized && loggedIn) { saveToken(null); show("登录已过期，请重新登录"); return }
        show(e.message ?: "出错了")
    }

    fun show(msg: String) {
        toast = msg
        toastJob?.cancel()
        // Each call restarts the 2.4 second timer.
        toastJob = viewModelScope.launch { delay(2400); toast = null }
    }

    /**
     * Samples once per second for the view model's lifetime.
     */
    private suspend fun statsLoop() {
        val uid = android.os.Process.myUid()
        // Holds the previous down bytes, up bytes and time; null means no baseline, so the first
        // connected tick only records one.
        var last: Triple<Long, Long, Long>? = null   // down, up, time
        while (true) {
            delay(1000)
            // When the tunnel is down, the values are reset once and the loop idles.
            if (vpn != VpnState.Connected) {
                if (last != null) {
                    downSpeed = 0.0; upSpeed = 0.0
                    downHistory = List(32) { 0.0 }; upHistory = List(32) { 0.0 }
                    last = null
                }
                continue
            }
            // Counters for this app's uid only.
            val down = TrafficStats.getUidRxBytes(uid)
            val up = TrafficStats.getUidTxBytes(uid)
            val now = System.currentTimeMillis()
            val prev = last
            if (prev != null) {
                // dt is at least 0.2 s. E.g. 1,000,000 bytes over 1.0 s gives 1,000,000 B/s; a
                // counter going backward gives 0.
                val dt = max((now - prev.third) / 1000.0, 0.2)
                downSpeed = max(0L, down - prev.first) / dt
                upSpeed = max(0L, up - prev.second) / dt
                downHistory = (downHistory + downSpeed).takeLast(32)
                upHistory = (upHistory + upSpeed).takeLast(32)
            }
            last = Triple(down, up, now)
            // Any connected tick counts as a day of use.
            trackUse()
            val c = connectedSince
            // After 5 minutes on one connection, the "first" moment is tried every tick;
            // inviteTried stops repeats within the day.
            if (c != null && now - c >= 5 * 60_000) inviteMoment("first")
        }
    }

    init {
        // The token is restored first, because loggedIn gates everything after it.
        Api.token = prefs.getString("auth", null)
        loggedIn = Api.token != null
        // Not exported, so only broadcasts from inside the app arrive.
        ContextCompat.registerReceiver(
            app, receiver,
            IntentFilter("cc.hk2026.glasswing.VPN_STATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // 按 VPN 服务当前状态同步按钮态
        syncVpnState()
        // 已登录时先铺上缓存，不等网络
        if (loggedIn) loadCache()
        // 流速统计
        viewModelScope.launch { statsLoop() }
        // 稍后检查连接是否意外断开
        viewModelScope.launch {
            // Gives syncVpnState and the receiver time to settle before deciding the tunnel
            // dropped.
            delay(600)
            if (loggedIn) resumeIfDropped()
        }
        // 启动：远程配置，已登录再全量刷新
        viewModelScope.launch {
            // Remote config comes first so that refreshAll's check-in and invite logic can read
            // it.
            loadRemoteConfig()
            if (loggedIn) refreshAll()
            // 启动时自动连接：已登录、线路已加载、隧道未起时
            if (loggedIn && autoConnect && vpn == VpnState.Disconnected) connect()
        }
    }
}
