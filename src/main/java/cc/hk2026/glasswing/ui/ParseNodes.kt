package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.NodeParser
import kotlinx.serialization.json.JsonObject

// Parse a node subscription body into nodes, together with the server entries
// taken from the same response.
internal fun parseNodes(body: String, servers: List<JsonObject>): List<Node> =
    NodeParser.parse(body, servers)
