/*
 * Compares dotted version strings segment by segment as numbers.
 */
package cc.hk2026.glasswing.core

/**
 * 点分数字版本比较：a 是否低于 b。缺的段按 0 计，段内非数字字符忽略，"1.2" 与 "1.2.0" 相等。
 */
fun versionLess(a: String, b: String): Boolean {
    val x = a.split('.').map { p -> p.filter { it.isDigit() }.toIntOrNull() ?: 0 }
    val y = b.split('.').map { p -> p.filter { it.isDigit() }.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        // The comparison is numeric, not textual: for "1.10" against "1.9", 10 - 9 > 0, so a is
        // not less.
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d < 0
    }
    return false
}
