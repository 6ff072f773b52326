package cc.hk2026.glasswing.ui

import androidx.compose.ui.graphics.Color

/**
 * Nava 设计语言的颜色 token
 */
object Nava {
    // 主调 — 金色
    val Gold        = Color(0xFFE8C27A)
    val GoldLight   = Color(0xFFF7E2AE)
    val GoldDeep    = Color(0xFFC9963F)
    val GoldInk     = Color(0xFF1A1203)
    // Accent* = Gold* 别名
    val Accent       = Gold
    val AccentLight  = GoldLight
    val AccentGlow   = AccentLight
    val AccentDeep   = GoldDeep
    val AccentInk    = GoldInk
    // Flagship* = Accent 别名
    val Flagship     = Accent
    /**
     * FlagshipLight resolves through AccentGlow and AccentLight to GoldLight.
     */
    val FlagshipLight = AccentGlow
    val FlagshipDeep  = AccentDeep
    val FlagshipInk   = AccentInk
    // Champagne* = Flagship* 别名
    val Champagne     = Flagship
    val ChampagneLight = FlagshipLight
    val ChampagneDeep  = FlagshipDeep
    // Blue* — 辅助蓝；Steel* 为别名
    val Blue         = Color(0xFF7FB2FF)
    val BlueText     = Color(0xFFA9C8FF)
    val Steel        = Blue
    val SteelLight   = BlueText
    // Ink Scale
    val Ink         = Color(0xFFF2F4FA)
    val Ink2        = Color(0xFFA9B3CC)
    val Ink3        = Color(0xFF8792AE)
    val InkSoft     = Color(0xFFC9D6F2)
    val InkCard     = Color(0xFFDCE3F2)
    // Deep Surfaces
    val Deep1 = Color(0xFF0C1638)
    val Deep2 = Color(0xFF070B1A)
    val Deep3 = Color(0xFF150B30)

    // Bar 背景
    val BarBg       = Color(0x80120C2C)
    // 白色半透明玻璃 / 分隔线
    val Glass       = Color(0x12FFFFFF)
    val GlassMore   = Color(0x29FFFFFF)
    val Line        = Color(0x1FFFFFFF)
    /**
     * Alpha 0x24 is 36/255, about 14%, matching the name.
     */
    val Line14      = Color(0x24FFFFFF)
    val Line16      = Color(0x29FFFFFF)

    // Accent tints
    val AccentLine  = Color(0x73E8C27A)
    val AccentFill  = Color(0x1AE8C27A)
    val AccentFill2 = Color(0x1FE8C27A)
    // 别名
    val FlagshipLine  = AccentLine
    val FlagshipFill  = AccentFill
    val FlagshipFill2 = AccentFill2
    val FlagshipShadow = Color(0x47E8C27A)
    // Blue tint
    val BlueFill    = Color(0x1F7FB2FF)

    // Gold-tint 别名
    val GoldLine  = AccentLine
    val GoldFill  = AccentFill
    val GoldFill2 = AccentFill2

    // Gradients
    val AccentGradient = listOf(AccentLight, Accent, AccentDeep)
    val GoldGradient   = AccentGradient
    val FlagshipGradient = AccentGradient  // 别名

    // 按钮强调色
    val BtnAccent = Color(0x47E8C27A)
    val BtnGold   = BtnAccent  // 别名

    // 图表线
    val ChartLine = Color(0x0F7FB2FF)
}
