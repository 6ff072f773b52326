/*
 * Comparator that orders traffic records by day, ascending, using compareValues.
 */
package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.TrafficRecord

class UsageByDay : Comparator<TrafficRecord> {
    override fun compare(a: TrafficRecord, b: TrafficRecord) = compareValues(a.day, b.day)
}
