/*
 * Defines a dark and a light palette and installs one of them for everything drawn inside
 * GlassTheme, together with a matching Material colour scheme and the shared blur state.
 * Composables read the active palette through c. Aurora paints the full-screen background from
 * that palette, so it has to sit inside GlassTheme to follow the light palette instead of the dark
 * default.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import cc.hk2026.glasswing.R
import dev.chrisbanes.haze.HazeState

// 深色：Nava 的夜航配色。
private val DarkPalette = Palette(
    accent = Nava.gold, accent2 = Nava.goldLight, accentInk = Nava.goldInk,
    cool = Nava.blue, warm = Nava.goldDeep, hot = Color(0xFFFF7A6B),
    ink = Nava.ink, ink2 = Nava.ink2, ink3 = Nava.ink3, line = Nava.line,
    screen = Nava.deep2,
    glassA = Nava.glass, glassB = Nava.glassMore, glassC = Color(0x0AFFFFFF),
    rimA = Nava.line14, rimB = Nava.line16, rimC = Nava.line,
    blob1 = Nava.deep1, blob2 = Nava.deep3, blob3 = Nava.blue, blob4 = Nava.gold,
    dark = true,
)

// 浅色：同一组强调色，纸白底与深墨字。
private val LightPalette = Palette(
    accent = Nava.goldDeep, accent2 = Nava.gold, accentInk = Nava.goldInk,
    cool = Color(0xFF3D6FC4), warm = Nava.goldDeep, hot = Color(0xFFD9483B),
    ink = Color(0xFF141A2E), ink2 = Color(0xFF46506A), ink3 = Color(0xFF7A8398), line = Color(0x1F141A2E),
    screen = Color(0xFFF3F1EC),
    glassA = Color(0x99FFFFFF), glassB = Color(0xCCFFFFFF), glassC = Color(0x66FFFFFF),
    rimA = Color(0x24141A2E), rimB = Color(0x29141A2E), rimC = Color(0x1F141A2E),
    blob1 = Color(0xFFC9D6F2), blob2 = Color(0xFFE6D9F5), blob3 = Nava.blue, blob4 = Nava.gold,
    dark = false,
)

/**
 * The default is the dark palette, so a read outside GlassTheme still gets colours rather than
 * failing. A static local fits because the palette only changes when the theme flips.
 */
val LocalPalette = staticCompositionLocalOf { DarkPalette }

// The aurora's HazeState, which every glass surface blurs; null outside GlassTheme.
internal val LocalHaze = staticCompositionLocalOf<HazeState?> { null }

/** The current theme's colours. */
val c: Palette
    /**
     * ReadOnlyComposable fits here because the getter only reads the local and keeps no state of
     * its own.
     */
    @Composable @ReadOnlyComposable get() = LocalPalette.current

val ManropeFont = FontFamily(Font(R.font.manrope_bold, FontWeight.Bold))
val NotoSerifSC = FontFamily(Font(R.font.notoserifsc_bold, FontWeight.Bold))

@Composable
fun GlassTheme(dark: Boolean, hazeState: HazeState, content: @Composable () -> Unit) {
    val p = if (dark) DarkPalette else LightPalette
    // Both schemes map the same palette slots: accent, accent ink, screen, ink and hot. Material
    // components and palette-drawn surfaces therefore agree on primary, background and error
    // colours.
    val scheme = if (dark) darkColorScheme(primary = p.accent, onPrimary = p.accentInk, background = p.screen, surface = p.screen, onSurface = p.ink, error = p.hot)
        else lightColorScheme(primary = p.accent, onPrimary = p.accentInk, background = p.screen, surface = p.screen, onSurface = p.ink, error = p.hot)
    MaterialTheme(colorScheme = scheme) {
        // Providing ink as LocalContentColor lets plain Text and Icon use the palette's text
        // colour without being passed one.
        CompositionLocalProvider(LocalPalette provides p, LocalHaze provides hazeState, LocalContentColor provides p.ink, content = content)
    }
}

// Background glow behind everything: four soft blobs on the screen colour, brighter as metal goes
// from 0 to 1.
@Composable
fun Aurora(metal: Float, modifier: Modifier = Modifier) {
    val p = c
    // metal is clamped to 0..1 first. Each new value is then eased in over 900 ms rather than
    // jumping.
    val m by animateFloatAsState(metal.coerceIn(0f, 1f), tween(900), label = "aurora")
    Canvas(modifier.fillMaxSize()) {
        drawRect(p.screen)
        // k only scales the last two blobs. At m = 0 it is 0.35, so their alpha is 0.28 × 0.35 ≈
        // 0.098. At m = 1 it is 1, so their alpha is the full 0.28.
        val k = 0.35f + 0.65f * m
        val w = size.width; val h = size.height
        // Each entry is colour, centre and radius, given as fractions of the canvas. The last
        // blob's radius also grows with m, from 0.48 w at m = 0 to 0.8 w at m = 1.
        listOf(
            Triple(p.blob1, Offset(w * 0.15f, h * 0.12f), w * 0.9f),
            Triple(p.blob2, Offset(w * 0.95f, h * 0.35f), w * 0.8f),
            Triple(p.blob3, Offset(w * 0.1f, h * 0.8f), w * 0.7f),
            Triple(p.blob4, Offset(w * 0.85f, h * 1.0f), w * 0.8f * (0.6f + 0.4f * m)),
        ).forEachIndexed { i, (col, at, r) ->
            // The two coloured blobs carry the connection state; the deep ones stay as a base.
            val a = if (i < 2) 0.8f else 0.28f * k
            // Each gradient fades to transparent exactly at radius r, so overlapping circles blend
            // without hard edges.
            drawCircle(Brush.radialGradient(listOf(col.copy(alpha = a), Color.Transparent), at, r), r, at)
        }
    }
}
