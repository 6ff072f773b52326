package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.Node
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Measure every node of the snapshot in its own coroutine.
internal fun CoroutineScope.measureRelays(
    snapshot: List<Node>,
    state: AppState,
    saved: MutableMap<String, Int>,
): List<Job> = snapshot.map { n -> launch { measureRelay(n, state, saved) } }
