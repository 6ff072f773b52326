package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.ConfigBuilder
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.core.WayTest
import cc.hk2026.glasswing.core.Ways
import cc.hk2026.glasswing.core.objOrNull
import cc.hk2026.glasswing.core.str
import cc.hk2026.glasswing.vpn.GlassVpnService
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// This file is an excerpt of the AppState view model. It covers VPN connect and
// disconnect, route and appearance settings, login and guest login, and relay
// latency measurement. Members used here but declared in other parts of the class:
//   var loggedIn: Boolean
//   val subscribe: Subscribe?
//   var selectedNodeId: String?
//   val checkin: CheckinState?
//   private val deviceId: String
//   var routeMode: RouteMode
//   var autoConnect: Boolean
//   var appearance: Int
//   var tab: Tab
//   var vpn: VpnState
//   var needsVpnConsent: Intent?
//   val active: Node?
//   suspend fun refreshAll()
//   private fun savedLatencies(key: String): Map<String, Int>
//   private fun saveLatencies(key: String, values: Map<String, Int>)
//   suspend fun pingAll()
//   val relayDown: Boolean
//   private fun startRescue()
//   fun show(msg: String)
class AppState(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences
    private var pendingConfig: String? = null
    private var pendingTag: String? = null
    private val nodes: SnapshotStateList<Node>

    internal val wayTests: Map<String, WayTest>

    // 中转挂了时记下用户想连接，恢复后自动连上
    private var connectWhenBack = false
    private var lastPingAt = 0L

    /**
     * Drops the last '|' segment, e.g. "hk|a|3" gives "hk|a"; an id with no '|' is returned whole.
     */
    private fun tagOf(nodeId: String): String = nodeId.substringBeforeLast('|')

    // 并发测量各节点中转的延迟，结果并入上次保存的数据
    private suspend fun measureRelays(snapshot: List<Node>) {
        val latencies = savedLatencies("relay.v1").toMutableMap()
        coroutineScope {
            // All nodes are measured at once. A null result keeps the previously saved value
            // rather than erasing it.
            snapshot.map { node -> async { node.id to Ways.latency(node) } }
                .awaitAll()
                .forEach { (id, ms) -> if (ms != null) latencies[id] = ms }
        }
        saveLatencies("relay.v1", latencies)
    }

    // 构造线路选择的 JSON（首选线 + 其余按测速排序的备用线），交给后台服务做救援换线；
    // 只有一条线时没有可换的，返回空串
    private fun waysPayload(node: Node): String {
        // With fewer than two ways there is nothing to switch to, so the service gets an empty
        // string.
        if (node.ways.size < 2) return ""
        val primary = node.way ?: node.ways.first()
        val rest = Ways.ordered(node.ways.filter { it.key != primary.key }, wayTests)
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
        // lastPingAt starts at 0, so the first call always measures.
        if (System.currentTimeMillis() - lastPingAt > 60_000) pingAll()
    }

    fun toggle() = if (vpn == VpnState.Disconnected) connect() else disconnect()

    fun connect() {
        // 没有套餐：能签到就提示签到体验，否则引导去开通
        if (subscribe?.hasPlan != true) {
            val cin = checkin
            if (cin?.canCheckin == true) {
                // Falls back to 60 minutes when the check-in state has no value.
                show("今天还没签到，签到即可免费体验 ${checkin?.minutes ?: 60} 分钟")
            } else {
                show("还没有可用套餐，先去「会员」开通")
                tab = Tab.Plans
            }
            return
        }
        val primary = active ?: run { show("暂无可用线路，请下拉刷新"); return }
        // 中转连不上：先启动救援换线，恢复后再自动连接
        if (relayDown) {
            connectWhenBack = true
            show("线路暂时连不上，正在自动切换备用线路，恢复后会自动连接")
            startRescue()
            return
        }
        // 所有节点及其备用线路的 host，一并交给配置生成
        val backups = nodes.flatMap { n -> n.allWays.map { it.host } + n.host }.distinct()
        val config = ConfigBuilder.build(
            primary.copy(outbound = primary.activeOutbound), routeMode, backups,
        )
        val ways = waysPayload(primary)
        // VPN 权限：仅在系统尚未同意时才申请（已同意后 prepare 返回 null）
        VpnService.prepare(getApplication())?.let {
            pendingConfig = config
            pendingTag = tagOf(primary.id)
            pendingWays = ways
            needsVpnConsent = it
            return
        }
        startService(config, tagOf(primary.id), ways)
    }

    private var pendingWays: String? = null

    fun onVpnConsent(granted: Boolean) {
        needsVpnConsent = null
        // The config is read and cleared first, so a repeated consent callback cannot start the
        // service a second time.
        val config = pendingConfig
        pendingConfig = null
        if (granted && config != null) {
            startService(config, pendingTag, pendingWays)
        } else {
            show("需要允许建立 VPN 连接才能使用")
        }
    }

    private fun startService(config: String, tag: String?, ways: String? = "") {
        val app = getApplication<Application>()
        // 标记「用户期望保持连接」：进程被系统杀掉后再拉起时据此恢复
        prefs.edit().putBoolean("wantVpn", true).apply()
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
        intent.putExtra("ways", ways)
            .putExtra("auth", Api.token ?: "")
            .putExtra("device", deviceId)
        ContextCompat.startForegroundService(app, intent)
    }

    fun disconnect() {
        val app = getApplication<Application>()
        // Clearing wantVpn stops resumeIfDropped from bringing the tunnel back.
        prefs.edit().putBoolean("wantVpn", false).apply()
        app.startService(
            Intent(app, GlassVpnService::class.java).setAction("cc.hk2026.glasswing.STOP"),
        )
    }

    // 上次仍处于连接期望但 VPN 已断开时，静默重建（系统 prepare 为空时才能免交互启动）；
    // 已经连着的不碰
    private fun resumeIfDropped() {
        if (!prefs.getBoolean("wantVpn", false)) return
        if (vpn != VpnState.Disconnected) return
        // A non-null prepare means the consent screen must be shown, which a silent resume cannot
        // do.
        if (VpnService.prepare(getApplication()) != null) return
        if (subscribe?.hasPlan == true && nodes.isNotEmpty()) connect()
    }

    // 切换线路；VPN 在连时按新线路重连
    fun select(id: String?) {
        selectedNodeId = id
        prefs.edit().putString("selectedNode", id).apply()
        active?.let { show(if (id == null) "已切换到 智能选择" else "已切换到 ${it.name}") }
        reconnectIfNeeded()
    }

    fun changeMode(m: RouteMode) {
        routeMode = m
        // Only Global is stored as "global"; every other mode is saved as "smart".
        prefs.edit().putString("routeMode", if (m == RouteMode.Global) "global" else "smart").apply()
        reconnectIfNeeded()
    }

    fun setAuto(v: Boolean) {
        autoConnect = v
        prefs.edit().putBoolean("autoConnect", v).apply()
    }

    fun cycleAppearance() {
        // Cycles 0, 1, 2 and back to 0.
        appearance = (appearance + 1) % 3
        prefs.edit().putInt("appearance", appearance).apply()
    }

    private fun reconnectIfNeeded() {
        if (vpn == VpnState.Disconnected) return
        // Stop goes out first and connect follows after 800 ms, rebuilding the config from the new
        // selection or mode.
        viewModelScope.launch { disconnect(); delay(800); connect() }
    }

    private fun saveToken(token: String?) {
        Api.token = token
        prefs.edit().putString("auth", token).apply()
        loggedIn = token != null
    }

    private suspend fun authCall(block: suspend () -> JsonElement): Boolean = try {
        val data = block().objOrNull
        // A response without auth_data stores a null token, which leaves the user logged out.
        saveToken(data?.str("auth_data"))
        refreshAll()
        true
    } catch (e: Exception) {
        // Any failure shows the message, or a generic one, and returns false instead of throwing.
        show(e.message ?: "登录失败"); false
    }

    suspend fun login(email: String, password: String) = authCall { Api.loginRequest(email, password) }

    suspend fun register(email: String, password: String, code: String?, invite: String?) =
        authCall { Api.registerRequest(email, password, code, invite) }

    // 游客登录：用设备标识换取登录凭证
    suspend fun guestLogin(): Boolean {
        val ok = authCall { Api.post("app/guest", mapOf("device_id" to deviceId)) }
        if (ok) show("已用游客身份登录")
        return ok
    }
}
