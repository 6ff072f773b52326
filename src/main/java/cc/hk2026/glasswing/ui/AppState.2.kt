package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.CheckinState
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.NodeParser
import cc.hk2026.glasswing.core.Notice
import cc.hk2026.glasswing.core.Plan
import cc.hk2026.glasswing.core.RedPacket
import cc.hk2026.glasswing.core.RemoteConfig
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.core.Subscribe
import cc.hk2026.glasswing.core.UserInfo
import cc.hk2026.glasswing.core.Way
import cc.hk2026.glasswing.core.objOrNull
import cc.hk2026.glasswing.core.objects
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** 全局 UI 状态。 */
class AppState(app: Application) : AndroidViewModel(app) {
    private val prefs: SharedPreferences = app.getSharedPreferences("hk2026", Context.MODE_PRIVATE)

    val nodes = mutableStateListOf<Node>()
    /** 按节点 tag 分组的可用入口 */
    private var waysByLine = emptyMap<String, List<Way>>()
    var nodesUpdatedAt by mutableStateOf<Long?>(null)

    /** —— 记住上次会话（含节点列表） —— */
    private fun cachePut(key: String, value: String?) { prefs.edit().putString("cache.$key", value).apply() }
    /**
     * Malformed JSON yields null rather than throwing, so a corrupt entry reads as absent.
     */
    private fun cacheGet(key: String): JsonElement? =
        prefs.getString("cache.$key", null)?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }

    private fun loadCache() {
        cacheGet("user")?.objOrNull?.let { user = UserInfo.from(it) }
        cacheGet("sub")?.objOrNull?.let { subscribe = Subscribe.from(it) }
        val cached = prefs.getString("cache.subBody", null)
        // Cached nodes are restored only when a subscription body was stored and the cached
        // subscription still has a plan.
        if (cached != null && subscribe?.hasPlan == true) {
            val servers = cacheGet("servers")?.objects().orEmpty()
            waysByLine = Way.parse(cacheGet("ways"))
            // Parse failures and empty results are dropped, so a bad or empty cached body leaves
            // the current node list untouched. Saved latencies are matched back by node id.
            runCatching { NodeParser.parse(cached, servers) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { parsed ->
                val kept = savedLatencies()
                // Relay latencies are kept under their own key, separate from direct latencies.
                val keptRelay = savedLatencies("relay.v1")
                // Clearing happens only after a non-empty parse, so the list is never left empty
                // by a cache load.
                nodes.clear()
                nodes.addAll(parsed.map { n ->
                    n.copy(latency = kept[n.id], relayMs = keptRelay[n.id],
                        ways = waysByLine[tagOf(n.id)].orEmpty())
                })
            }
        }
    }

    private fun clearCache() {
        // The device id entry is not removed, so the device keeps the same UUID across sessions.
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
    var checkin by mutableStateOf<CheckinState?>(null)
    var checkingIn by mutableStateOf(false)

    // 红包
    var redPacket by mutableStateOf<RedPacket?>(null)
    var redPacketOpen by mutableStateOf(false)
    var redPacketTease by mutableStateOf(false)
    var redPacketUnsealed by mutableStateOf(false)
    var redPacketDone by mutableStateOf(false)
    var inviteAfterRedPacket by mutableStateOf(false)
    var redPacketCode by mutableStateOf<String?>(null)
    var redPacketPlanId by mutableStateOf<Int?>(null)
    var redPacketPrice by mutableStateOf(0)

    // 设备：原 UUID 不变
    private val deviceId: String by lazy {
        // Generated once on first use, then persisted and reused.
        prefs.getString("cache.deviceId", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("cache.deviceId", it).apply() }
    }
    private val deviceName: String by lazy {
        // A random UUID string is 36 characters, so this is its last 4 hex digits, e.g.
        // "…-1a2b3c4d5e6f" gives "5e6f".
        val id = deviceId; id.substring(id.length - 4) // 末4位，展示用
    }

    // 套餐 & 公告
    var plans by mutableStateOf<List<Plan>>(emptyList())
    var notices by mutableStateOf<List<Notice>>(emptyList())

    var remote by mutableStateOf<RemoteConfig?>(null)
    /** 公告弹窗自动展示开关 */
    var showPopup by mutableStateOf(true)
    var showUpdate by mutableStateOf<Boolean?>(null)
    var routeMode by mutableStateOf(RouteMode.Auto)
    var autoConnect by mutableStateOf(true)
    var appearance by mutableStateOf(0)

    private var tabState by mutableStateOf(Tab.Home)
    var tab: Tab
        get() = tabState
        set(value) {
            // Leaving Home while the red packet is teased or open closes it.
            tabState = value
            // 离开首页时收起红包
            if (value != Tab.Home && (redPacketTease || redPacketOpen)) closeRedPacket(false)
        }
    /** 当前弹层，同一时刻只有一个 */
    var overlay by mutableStateOf<Overlay?>(null)
    var toast by mutableStateOf<String?>(null)

    /** —— VPN —— */
    var vpn by mutableStateOf(VpnState.Disconnected)
    /** 连通时刻（null=未连通） */
    var connectedSince by mutableStateOf<Long?>(null)
    /** 下行/上行速率 */
    var downSpeed by mutableStateOf(0.0)
    var upSpeed by mutableStateOf(0.0)
    /** 下行/上行速率历史 */
    var downHistory by mutableStateOf<List<Double>>(emptyList())
    var upHistory by mutableStateOf<List<Double>>(emptyList())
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
    var routeNotice by mutableStateOf<String?>(null)

    /**
     * 待用户授权的系统 VPN 同意 Intent。
     */
    var needsVpnConsent by mutableStateOf<Intent?>(null)

    override fun onCleared() { getApplication<Application>().unregisterReceiver(receiver) }

    /** 按 VPN 服务记录的状态与系统网络同步；连接中不回退为断开 */
    fun syncVpnState() {
        val (s, since) = cc.hk2026.glasswing.vpn.GlassVpnService.readState(getApplication<Application>())
        // Connected needs both the service's recorded state and a live system VPN network.
        // Otherwise the state falls to Disconnected, unless a connection is in progress, so an
        // ongoing connect attempt is not reset.
        if (s == "connected" && isVpnUp()) { vpn = VpnState.Connected; connectedSince = since }
        else if (vpn != VpnState.Connecting) { vpn = VpnState.Disconnected; connectedSince = null }
    }

    /** 系统中是否存在 VPN 传输的网络 */
    private fun isVpnUp(): Boolean {
        val cm = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java)
        // Any network with VPN transport counts, whichever app owns it.
        return cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
    }

}
