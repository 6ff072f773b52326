package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.core.Subscribe
import cc.hk2026.glasswing.core.UserInfo
import cc.hk2026.glasswing.core.Way
import cc.hk2026.glasswing.core.WayTest
import cc.hk2026.glasswing.vpn.GlassVpnService
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 全局状态 = 登录态 / 用户 / 选中节点 / 当前连接 / 模式 / 外观 / 签到。 */
class AppState(app: Application) : AndroidViewModel(app) {

    /**
     * All persisted settings and the auth token share this private preferences file.
     */
    private val prefs = app.getSharedPreferences("glasswing", Context.MODE_PRIVATE)

    // 登录态
    var loggedIn by mutableStateOf(false)
    var user by mutableStateOf<UserInfo?>(null)
    var subscribe by mutableStateOf<Subscribe?>(null)
    var offline by mutableStateOf(false)

    // 货币
    var currency by mutableStateOf("¥")

    // 节点
    val nodes = mutableStateListOf<Node>()
    private var waysByLine: Map<String, List<Way>> = emptyMap()
    /** 线路测速结果 */
    private val wayTests = mutableMapOf<String, WayTest>()
    /**
     * The restored id may name a node that is not in nodes yet, or no longer exists.
     */
    var selectedNodeId by mutableStateOf<String?>(prefs.getString("selectedNode", null))
    var refreshingNodes by mutableStateOf(false)
    var pinging by mutableStateOf(false)
    var nodesUpdatedAt by mutableStateOf<Long?>(null)

    // 签到
    var checkin by mutableStateOf<cc.hk2026.glasswing.core.What?>(null)
    var checkingIn by mutableStateOf(false)

    // 红包
    var redPacket by mutableStateOf<cc.hk2026.glasswing.core.XkCode?>(null)
    var redPacketOpen by mutableStateOf(false)
    var redPacketTease by mutableStateOf(false)
    var redPacketUnsealed by mutableStateOf(false)
    var redPacketDone by mutableStateOf(false)
    var inviteAfterRedPacket by mutableStateOf(false)
    var redPacketCode by mutableStateOf<String?>(null)
    var redPacketPlanId by mutableStateOf<String?>(null)
    var redPacketPrice by mutableStateOf(0)

    // 设备标识：and-<androidId>，取不到时用随机 UUID
    private val deviceId: String by lazy {
        "and-" + (Settings.Secure.getString(app.contentResolver, "android_id") ?: UUID.randomUUID().toString())
    }
    /** 设备名：制造商首字母大写 + 型号；
     *  型号已含品牌（"nubia NX769J"）或是 Pixel 时只用型号，免得叠成"nubia nubia NX769J" */
    private val deviceName: String by lazy {
        // Only the first character is uppercased and the rest is kept as reported.
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        // The manufacturer prefix check ignores case, but the "Pixel" check is case-sensitive. For
        // example, manufacturer "acme" with model "X1" gives "Acme X1".
        if (model.startsWith(Build.MANUFACTURER, true) || model.startsWith("Pixel")) model else "$maker $model"
    }

    // 套餐目录
    var plans by mutableStateOf<List<cc.hk2026.glasswing.core.PlanEntry>>(emptyList())

    // 公告
    var notices by mutableStateOf<List<Notice>>(emptyList())
    // 远程配置
    var remote by mutableStateOf<Config?>(null)
    // 公告弹窗
    var showPopup by mutableStateOf(false)
    // 在线更新结果
    var showUpdate by mutableStateOf<UpdateInfo?>(null)

    // 设置
    var routeMode by mutableStateOf(if (prefs.getString("routeMode", "smart") == "global") RouteMode.Global else RouteMode.Smart)
    var autoConnect by mutableStateOf(prefs.getBoolean("autoConnect", false))
    var appearance by mutableStateOf(prefs.getInt("appearance", 1))

    // 界面
    var tabState by mutableStateOf(Tab.Home)
    // 盖在当前 tab 之上的层
    var overlay by mutableStateOf<Overlay?>(null)
    var toast by mutableStateOf<cc.hk2026.glasswing.core.Toast?>(null)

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
     * Both histories start as 32 zero samples, so the graph always has its full width.
     */
    var downHistory by mutableStateOf(List(32) { 0.0 })
    var upHistory by mutableStateOf(List(32) { 0.0 })
    // 路由提示
    var routeNotice by mutableStateOf<String?>(null)

    // 接收 VPN 服务的状态广播
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: android.content.Context, i: Intent) {
            // A missing "state" extra, or any value not listed, counts as disconnected and clears
            // connectedSince.
            when (i.getStringExtra("state")) {
                "connecting" -> vpn = VpnState.Connecting
                "connected" -> {
                    vpn = VpnState.Connected
                    // Uses the start time that GlassVpnService.readState reports, and falls back
                    // to the time of receipt when that value is null.
                    connectedSince = GlassVpnService.readState(c).second ?: System.currentTimeMillis()
                }
                "lines" -> { viewModelScope.launch { reloadLines() }; return }
                else -> { vpn = VpnState.Disconnected; connectedSince = null }
            }
            // Only the "lines" branch returns before this, so every other broadcast, including a
            // disconnect, can show its error text.
            i.getStringExtra("error")?.let { show(it) }   // 连接失败的原因
        }
    }

    private var rescueJob: Job? = null
    private var toastJob: Job? = null
    private var connectWhenBack = false
    private var pendingConfig: String? = null
    private var pendingTag: String? = null
    private var useDayMem: String? = null

    init {
        val app = app as Application
        // The token is read before loggedIn is set. loggedIn only says that a token was stored,
        // not that the server still accepts it.
        Api.token = prefs.getString("auth", null)
        loggedIn = Api.token != null
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside this app reach the
        // receiver.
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
            // This waits 600 ms after construction, and loggedIn is read after the wait.
            delay(600)
            if (loggedIn) resumeIfDropped()
        }
        // 启动：远程配置，已登录再全量刷新
        viewModelScope.launch {
            // Both calls run in one coroutine, so refreshAll starts only after loadRemoteConfig
            // returns.
            loadRemoteConfig()
            if (loggedIn) refreshAll()
        }
    }

    // 邀请
    var invitePrompt by mutableStateOf(false)
    var posterOpen by mutableStateOf(false)
        /**
         * Only this ViewModel can change posterOpen; the UI can only read it.
         */
        private set
    var inviteInfo by mutableStateOf<cc.hk2026.glasswing.core.InviteInfo?>(null)
    private val inviteTried = mutableSetOf<String>()

    // 套餐目录
    var catalog by mutableStateOf<List<cc.hk2026.glasswing.core.PlanEntry>>(emptyList())
    var resiOffer by mutableStateOf<cc.hk2026.glasswing.core.ResiOffer?>(null)
    var resiMine by mutableStateOf<cc.hk2026.glasswing.core.ResiView?>(null)
    var resiWaiting by mutableStateOf(false)
    /** 预选的套餐 */
    var preferredPlanId by mutableStateOf<String?>(null)
    /** 中继不可用 */
    var relayDown by mutableStateOf(false)
    private var pendingWays = ""
    /**
     * 0 means no report or ping has happened yet.
     */
    private var lastReportAt = 0L
    private var lastPingAt = 0L
}
