/*
 * Lists the billing periods; each key names the JSON price field that Plan.from reads, and months
 * drives display order.
 */
package cc.hk2026.glasswing.core

enum class Period(val key: String, val title: String, val unit: String, val months: Int) {
    Month("month_price", "月付", "月", 1),
    Quarter("quarter_price", "季付", "季", 3),
    HalfYear("half_year_price", "半年付", "半年", 6),
    Year("year_price", "年付", "年", 12),
    TwoYear("two_year_price", "两年付", "两年", 24),
    ThreeYear("three_year_price", "三年付", "三年", 36),
    /**
     * Zero months marks the one-time option, which Plan.periods sorts ahead of every recurring
     * period.
     */
    Onetime("onetime_price", "一次性", "次", 0),
}
