package cc.hk2026.glasswing.ui

import androidx.compose.ui.graphics.Color

/**
 * Nava 设计语言的颜色 token
 */
object Nava {
    // 主调 — 金色
    val gold        = Color(0xFFE8C27A)
    val goldLight   = Color(0xFFF7E2AE)
    val goldDeep    = Color(0xFFC9963F)
    val goldInk     = Color(0xFF1A1203)
    // accent* = gold* 别名
    val accent       = gold
    val accentLight  = goldLight
    val accentGlow   = accentLight
    val accentDeep   = goldDeep
    val accentInk    = goldInk
    // flagship* = accent 别名
    val flagship     = accent
    /**
     * flagshipLight resolves through accentGlow and accentLight to goldLight.
     */
    val flagshipLight = accentGlow
    val flagshipDeep  = accentDeep
    val flagshipInk   = accentInk
    // champagne* = flagship* 别名
    val champagne     = flagship
    val champagneLight = flagshipLight
    val champagneDeep  = flagshipDeep
    // blue* — 辅助蓝；steel* 为别名
    val blue         = Color(0xFF7FB2FF)
    val blueText     = Color(0xFFA9C8FF)
    val steel        = blue
    val steelLight   = blueText
    // Ink Scale
    val ink         = Color(0xFFF2F4FA)
    val ink2        = Color(0xFFA9B3CC)
    val ink3        = Color(0xFF8792AE)
    val inkSoft     = Color(0xFFC9D6F2)
    val inkCard     = Color(0xFFDCE3F2)
    // Deep Surfaces
    val deep1 = Color(0xFF0C1638)
    val deep2 = Color(0xFF070B1A)
    val deep3 = Color(0xFF150B30)

    // Bar 背景
    val barBg       = Color(0x80120C2C)
    // 白色半透明玻璃 / 分隔线
    val glass       = Color(0x12FFFFFF)
    val glassMore   = Color(0x29FFFFFF)
    val line        = Color(0x1FFFFFFF)
    /**
     * Alpha 0x24 is 36/255, about 14%, matching the name.
     */
    val line14      = Color(0x24FFFFFF)
    val line16      = Color(0x29FFFFFF)

    // Accent tints
    val accentLine  = Color(0x73E8C27A)
    val accentFill  = Color(0x1AE8C27A)
    val accentFill2 = Color(0x1FE8C27A)
    // 别名
    val flagshipLine  = accentLine
    val flagshipFill  = accentFill
    val flagshipFill2 = accentFill2
    val flagshipShadow = Color(0x47E8C27A)
    // Blue tint
    val blueFill    = Color(0x1F7FB2FF)

    // Gold-tint 别名
    val goldLine  = accentLine
    val goldFill  = accentFill
    val goldFill2 = accentFill2

    // Gradients
    val accentGradient = listOf(accentLight, accent, accentDeep)
    val goldGradient   = accentGradient
    val flagshipGradient = accentGradient  // 别名

    // 按钮强调色
    val btnAccent = Color(0x47E8C27A)
    val btnGold   = btnAccent  // 别名

    // 图表线
    val chartLine = Color(0x0F7FB2FF)
}
