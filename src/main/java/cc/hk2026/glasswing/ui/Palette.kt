/*
 * Holds one color theme as an immutable set of Compose colors, with a flag telling whether the
 * theme is dark.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class it compares by value and offers copy, so a variant theme can change some colors.
 */
data class Palette(
    val accent: Color, val accent2: Color, val accentInk: Color,
    val cool: Color, val warm: Color, val hot: Color,
    val ink: Color, val ink2: Color, val ink3: Color, val line: Color,
    val screen: Color,
    val glassA: Color, val glassB: Color, val glassC: Color,
    val rimA: Color, val rimB: Color, val rimC: Color,
    val blob1: Color, val blob2: Color, val blob3: Color, val blob4: Color,
    val dark: Boolean,
)
