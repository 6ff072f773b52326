package cc.hk2026.glasswing.core

/** One traffic record: upload, download, and the day it belongs to. */
data class TrafficRecord(val u: Long, val d: Long, val day: Long)
