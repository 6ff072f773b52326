package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.Plan
import cc.hk2026.glasswing.core.Way
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.vpn.GlassVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppState(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("glasswing", Context.MODE_PRIVATE)

    val nodes: SnapshotStateList<Node> = mutableStateListOf()

    private var waysByLine: Map<String, List<Way>> = emptyMap()

    suspend fun refreshPlans() {
        try {
            plans = Api.get("user/plan/fetch").objects().map { Plan.from(it) }
        } catch (e: Exception) {
            // On an outage with a subscription already known, go offline instead of reporting the error.
            if (isOutage(e) && subscribe != null) isOffline = true else handle(e)
        }
    }

    suspend fun refreshNodes() {
        val url = subscribe?.subscribeUrl ?: run { nodes.clear(); return }
        // Without a plan there are no usable nodes, so the list is emptied.
        if (subscribe == null || !subscribe!!.hasPlan) { nodes.clear(); return }
        isRefreshingNodes = true
        try {
            val body = Api.subscription(url)
            // The server list is optional: if the fetch fails, nodes are parsed against an empty
            // list.
            val serversBody = runCatching { Api.get("user/server/fetch") }.getOrNull()
            val servers = serversBody?.objects().orEmpty()
            // Parsing runs off the main thread.
            val parsed = withContext(Dispatchers.Default) { body.parseNodes(servers) }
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
            // Snapshot the old list before clearing it, so latency, relay time, chain state and
            // chosen way carry over to nodes whose id is unchanged.
            val prevById = nodes.associateBy { it.id }
            val savedLat = savedLatencies()
            val savedRelay = savedLatencies("relay.v1")
            nodes.clear()
            nodes += parsed.map { n ->
                val ways = waysByLine[tagOf(n.id)].orEmpty()
                // A value measured this session wins over the saved one, and saved values cover
                // the first load.
                val lat = prevById[n.id]?.latency ?: savedLat[n.id]
                val relay = prevById[n.id]?.relayMs ?: savedRelay[n.id]
                val chainFailed = prevById[n.id]?.chainFailed ?: false
                // The chosen way is kept only if the node's line still offers that key, otherwise
                // it resets to null.
                val via = prevById[n.id]?.via?.takeIf { v -> ways.any { it.key == v } }
                n.copy(latency = lat, relayMs = relay, chainFailed = chainFailed, ways = ways, via = via)
            }
            nodesUpdatedAt = System.currentTimeMillis()
            // If the saved node is gone, fall back to the first node on the same line.
            selectedNodeId?.let { sel ->
                if (nodes.none { it.id == sel }) {
                    // If no node shares the line, the stale id is kept as it is.
                    nodes.firstOrNull { tagOf(it.id) == tagOf(sel) }
                         ?.let { selectedNodeId = it.id; prefs.edit().putString("selectedNode", it.id).apply() }
                }
            }
            // If a tunnel is already up, have the service check its line again.
            if (vpn == VpnState.Connected) {
                // A failure to start the service is ignored, so the node refresh still completes.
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
                isOffline = true
                pingAll()
            } else {
                handle(e)
            }
        } finally {
            // Reset on every path, including errors.
            isRefreshingNodes = false
        }
    }

}
