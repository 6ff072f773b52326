/*
 * Orders pairs by their string first element only; the second element never affects the result.
 */
package cc.hk2026.glasswing.ui

import kotlin.Pair
import kotlin.comparisons.compareValues

class HelpPageSortedBy : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int {
        return compareValues(a.first, b.first)
    }
}
