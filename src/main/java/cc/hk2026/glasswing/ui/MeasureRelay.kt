package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.Ways
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Dials every door under `node` concurrently, accumulates the verdicts into
// state.wayTests, then writes the node's `relayMs` from the door that Ways.pick prefers
// and records that door as the node's route.
//
// Read Node.allWays from a point-in-time snapshot `node`, but look the node up in
// state.nodes by id before writing, so measuring never rewrites or loses a reorder
// made while doors were being dialed.
internal suspend fun CoroutineScope.measureRelay(
    node: Node,
    state: AppState,
    saved: MutableMap<String, Int>,
) {
    val tests = node.allWays.map { w -> async(Dispatchers.IO) { testWay(w) } }.awaitAll().toMap()
    state.wayTests.putAll(tests)
    val i = state.nodes.indexOfFirst { it.id == node.id }
    // The node may have been removed while dialing; its door results still stay in wayTests.
    if (i < 0) return
    val now = state.nodes[i]
    // Prefer the node's current route, or its endpoint when no route is set.
    val pick = Ways.pick(now.allWays, tests, now.via ?: now.endpoint)
    // Latency of the picked door, or null when no door was picked or it has no result.
    val ms = if (pick != null) tests[pick.key]?.ms else null
    // Only a node with its own doors gets a route; it keeps its current one when nothing was picked.
    val via = if (now.ways.isNotEmpty()) pick?.key ?: now.via else null
    state.nodes[i] = now.copy(relayMs = ms, via = via)
    // Keep saved in step with ms, dropping the entry so no stale latency survives.
    if (ms != null) saved[now.id] = ms else saved.remove(now.id)
}
