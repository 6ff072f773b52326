package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.Way
import cc.hk2026.glasswing.core.WayTest
import cc.hk2026.glasswing.core.Ways

// Probe one door and pair it with its key, so results for a whole set can be
// gathered concurrently and then applied to the map in a single pass.
internal fun testWay(w: Way): Pair<String, WayTest> = w.key to Ways.test(w.host, w.port)
