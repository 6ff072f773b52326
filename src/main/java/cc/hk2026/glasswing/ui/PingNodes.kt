package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.Xray

// Ping the nodes' active outbounds in groups of 64, concatenating the group results
// in order so each result lines up with its node in `probe`.
internal fun pingNodes(probe: List<Node>, url: String): List<Int?> =
    probe.chunked(64).flatMap { group ->
        Xray.ping(group.map { it.activeOutbound }, url)
    }
