package cc.hk2026.glasswing.core

/** Health-test outcome for a way. */
data class WayTest(val ms: Int?, val failures: Int)
