package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.long_
import cc.hk2026.glasswing.core.pingNodes
import cc.hk2026.glasswing.core.WayTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AppState(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val nodes: SnapshotStateList<Node> = mutableStateListOf()
    private val wayTests: MutableMap<String, WayTest> = mutableMapOf()
    var relayDown by mutableStateOf(false)

    private var connectWhenBack = false
    private var rescueJob: Job? = null
    private var lastReportAt = 0L
    private var lastPingAt = 0L

    // 按节点 id 持久化的上次测速结果（毫秒）
    private fun savedLatencies(key: String = "latency.v2"): Map<String, Int> = runCatching {
        (Json.parseToJsonElement(prefs.getString(key, "{}") ?: "{}") as JsonObject)
            .mapNotNull { (id, value) -> value.long_()?.let { id to it.toInt() } }
            .toMap()
    }.getOrDefault(emptyMap())

    private fun saveLatencies(key: String, values: Map<String, Int>) {
        prefs.edit().putString(key, JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString()).apply()
    }

    suspend fun pingAll() {
        if (nodes.isEmpty() || pinging) return
        pinging = true
        val snapshot = nodes.toList()
        measureRelays(snapshot)
        val latencyTestUrl = remote?.latencyTestUrl ?: "https://www.gstatic.com/generate_204"
        // Re-read each node by id so pinging sees fields updated during measureRelays; a node no
        // longer in the list falls back to its snapshot copy. Results stay aligned with snapshot
        // positions.
        val current = snapshot.map { node -> nodes.firstOrNull { it.id == node.id } ?: node }
        val results = withContext(Dispatchers.IO) { pingNodes(current, latencyTestUrl) }
        val saved = savedLatencies().toMutableMap()
        // 测速期间列表可能已被刷新，只写回 id 仍对得上的位置
        results.forEachIndexed { i, ms ->
            if (i < nodes.size && nodes[i].id == snapshot[i].id) {
                nodes[i] = nodes[i].copy(latency = ms)
                val id = snapshot[i].id
                // A node that failed this round has its stored latency dropped, so an old value is
                // not reloaded later.
                if (ms != null) saved[id] = ms else saved.remove(id)
            }
        }
        // 只要有节点测通，其余没有结果的节点就标记为失败
        val anyMeasured = nodes.any { it.latency != null }
        for (i in nodes.indices) {
            // If nothing was measured at all, no node is marked failed, so a round where every
            // node fails flags none.
            nodes[i] = nodes[i].copy(failed = anyMeasured && nodes[i].latency == null)
        }
        saveLatencies("latency.v2", saved)
        lastPingAt = System.currentTimeMillis()
        pinging = false
        checkRelays()
    }

    // 是否有一条非 VPN 的可上网网络
    private fun phoneOnline(): Boolean {
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        return cm.allNetworks.any {
            val caps = cm.getNetworkCapabilities(it)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    private fun checkRelays() {
        if (nodes.isEmpty() || offline || !loggedIn) return
        // 有 way 测试结果时按 host 汇总；否则退回节点自身的 relay 测速结果
        val waysFromTheNet = nodes.flatMap { it.allWays }.mapNotNull { way -> wayTests[way.key]?.let { way.host to (it.ms != null) } }
        val byHost = if (waysFromTheNet.isNotEmpty()) {
            waysFromTheNet.groupBy({ it.first }, { it.second })
        } else {
            nodes.groupBy({ it.host }, { it.relayMs != null })
        }
        val healthy = byHost.filterValues { it.any { ok -> ok } }.keys
        val failing = byHost.keys - healthy
        // Relays count as all down only while the phone has internet outside the VPN, so a phone
        // with no connection does not start the rescue loop.
        val allDown = healthy.isEmpty() && phoneOnline()
        // && binds tighter than ||. This reports when any host fails, or on the first check after
        // an outage ends.
        if (failing.isNotEmpty() || relayDown && !allDown) reportRelays(healthy, failing)
        if (allDown && !relayDown) {
            relayDown = true
            startRescue()
        } else if (!allDown && relayDown) {
            relayDown = false
            // Relays are back, so the refresh loop is stopped.
            rescueJob?.cancel()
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
        // The timestamp is set before the post, so a failed post still counts toward the
        // one-minute limit.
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
        // Only one rescue loop runs at a time.
        if (rescueJob?.isActive == true) return
        rescueJob = viewModelScope.launch {
            val deadline = System.currentTimeMillis() + 30 * 60_000
            // 30 × 60_000 = 1,800,000 ms, so at most about 40 refreshes. The loop also ends once
            // relayDown is cleared.
            while (relayDown && System.currentTimeMillis() < deadline) {
                delay(45_000)
                refreshNodes()
            }
        }
    }
}
