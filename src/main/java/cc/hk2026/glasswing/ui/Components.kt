/*
 * Shared Compose building blocks: colour aliases, glass surfaces, text helpers, stroked icons,
 * dialogs and buttons. Every glass surface goes through frosted. It clips to the shape, then
 * either blurs what is behind through Haze, when a LocalHaze state is provided, or paints a flat
 * fill, and finally draws a 1 dp rim. glass takes its colours from c, the current theme's palette,
 * while navaGlass defaults to fixed Nava tokens. Taps go through press, and buttons that are busy
 * or off simply leave it out.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

/** The colours the overlay pages read, from the Nava tokens. */
object C {
    /**
     * Each entry is read once, when C is first used; red and onErr are fixed colours here rather
     * than Nava tokens.
     */
    val ink3 = Nava.ink3
    val red = Color(0xFFFF7A6B)
    val onErr = Color.White
    val acc = Nava.accent
    val onAcc = Nava.accentInk
}

// Haze-blurred glass of the current theme in the given shape.
@Composable
fun Modifier.glass(shape: Shape): Modifier {
    // The fill and rim come from c (glassB and rimA), while navaGlass defaults to Nava.glass and
    // Nava.line14.
    val p = c
    return frosted(shape, p.glassB, p.rimA)
}

// Nava glass card: rounded by radius dp, blurred aurora behind, 1 dp rim, optional soft shadow.
@Composable
fun Modifier.navaGlass(radius: Int, border: Color = Nava.line14, fill: Color = Nava.glass, shadow: Boolean = true): Modifier {
    val shape = RoundedCornerShape(radius.dp)
    // The shadow is applied before the clip and uses clip = false, so it is drawn outside the
    // rounded shape; with shadow off, the receiver passes through unchanged.
    return (if (shadow) shadow(12.dp, shape, clip = false, ambientColor = Color.Black.copy(alpha = .25f), spotColor = Color.Black.copy(alpha = .35f)) else this)
        .frosted(shape, fill, border)
}

@Composable
private fun Modifier.frosted(shape: Shape, fill: Color, rim: Color): Modifier {
    // hz is read from the composition, so the same modifier blurs inside a Haze provider and falls
    // back to a flat fill outside one.
    val hz = LocalHaze.current
    val screen = c.screen
    // Clipping first confines both the fill and the blur to the shape; the border is then drawn
    // along the same shape.
    val base = clip(shape)
    return (if (hz == null) base.background(fill) else base.hazeEffect(hz) { blurRadius = 24.dp; backgroundColor = screen; tints = listOf(HazeTint(fill)) })
        .border(1.dp, rim, shape)
}

// Click without ripple.
fun Modifier.press(onClick: () -> Unit): Modifier = clickable(interactionSource = null, indication = null, onClick = onClick)

// Hides the keyboard and clears focus once a vertical drag passes the threshold.
@Composable
fun Modifier.dismissKeyboard(): Modifier {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // With the Unit key, the handler set up on first composition stays, along with the keyboard
    // controller and focus manager it captured then. awaitEachGesture repeats the check for every
    // gesture.
    return pointerInput(Unit) { awaitEachGesture { dismissKeyboardOnDrag { keyboard?.hide(); focus.clearFocus() } } }
}

// Body text: the theme's secondary ink unless a colour is given; ink = true takes the main ink.
@Composable
fun T(text: String, size: Int, weight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified, ink: Boolean = false, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) =
    Text(text, modifier, color = if (ink) c.ink else color.takeOrElse { c.ink2 }, fontSize = size.sp, fontWeight = weight, maxLines = maxLines, overflow = TextOverflow.Ellipsis)

/**
 * Converts a numeric weight, so 600 gives the same weight as FontWeight.SemiBold.
 */
@Composable
fun T(text: String, size: Int, weight: Int, color: Color = Color.Unspecified, ink: Boolean = false, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) =
    T(text, size, FontWeight(weight), color, ink, modifier, maxLines)

// Serif heading text.
@Composable
fun NSerif(text: String, size: Int, color: Color = Color.Unspecified, weight: FontWeight = FontWeight.Bold, maxLines: Int = Int.MAX_VALUE) =
    Text(text, color = color.takeOrElse { c.ink }, fontSize = size.sp, fontWeight = weight, fontFamily = NotoSerifSC, maxLines = maxLines, overflow = TextOverflow.Ellipsis)

// Centred medium-weight text.
@Composable
fun TMid(text: String, size: Int, weight: FontWeight = FontWeight.Medium, color: Color = Color.Unspecified, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) =
    Text(text, modifier, color = color.takeOrElse { c.ink }, fontSize = size.sp, fontWeight = weight, textAlign = TextAlign.Center, maxLines = maxLines, overflow = TextOverflow.Ellipsis)

/**
 * Bold Manrope at the given size in sp, as a style for callers to pass on.
 */
fun numStyle(size: Int, color: Color): TextStyle = TextStyle(color = color, fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = ManropeFont)

// Draws Ico's SVG path strings as strokes; viewport is the icon's coordinate width.
@Composable
fun NavaIcon(icon: List<String>, tint: Color, size: Dp, viewport: Float = 24f, stroke: Float = 1.8f, strokeWidth: Float = stroke) {
    // Paths are parsed once per icon list; remember compares keys with equals, so an equal new
    // list does not reparse.
    val paths = remember(icon) { icon.map { PathParser().parsePathString(it).toPath() } }
    Canvas(Modifier.size(size)) {
        // Scaling by width / viewport maps icon units to pixels; for example, a 72 px canvas with
        // viewport 24 draws each unit as 3 px. Only the width is used, and the stroke width scales
        // too because it is drawn inside scale.
        scale(this.size.width / viewport, pivot = Offset.Zero) {
            paths.forEach { drawPath(it, tint, style = Stroke(strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)) }
        }
    }
}

// infoOnly: tapping outside or back dismisses; otherwise the dialog stays until one of its buttons.
@Composable
fun GlassDialog(onDismiss: () -> Unit, infoOnly: Boolean = true, content: @Composable ColumnScope.() -> Unit) {
    // The same flag drives both DialogProperties, and onDismiss is the callback Dialog uses for
    // either way of dismissing.
    Dialog(onDismiss, DialogProperties(dismissOnBackPress = infoOnly, dismissOnClickOutside = infoOnly)) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(c.screen).border(1.dp, c.rimB, RoundedCornerShape(24.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

@Composable
fun DialogTitle(text: String) = NSerif(text, 18)

@Composable
fun DialogText(text: String) = T(text, 14)

@Composable
fun DialogButton(text: String, modifier: Modifier = Modifier, primary: Boolean = false, onClick: () -> Unit) {
    val p = c
    // Primary fills with accent and has no border; otherwise it fills with glassB and draws a rimB
    // border. press comes before padding, so the padded area also takes taps.
    Box(
        modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(14.dp))
            .then(if (primary) Modifier.background(p.accent) else Modifier.background(p.glassB).border(1.dp, p.rimB, RoundedCornerShape(14.dp)))
            .press(onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, 15, FontWeight.SemiBold, color = if (primary) p.accentInk else p.ink) }
}

// Main call to action in the gold gradient; busy or disabled dims it and ignores taps.
@Composable
fun GoldButton(label: String, busy: Boolean = false, enabled: Boolean = true, modifier: Modifier = Modifier, fullWidth: Boolean = false, onClick: () -> Unit) {
    val on = enabled && !busy
    // Corners of 999 dp exceed half the 52 dp height, which makes a pill; while busy, the label is
    // replaced by 请稍候….
    Box(
        (if (fullWidth) modifier.fillMaxWidth() else modifier).height(52.dp).alpha(if (on) 1f else .5f)
            .clip(RoundedCornerShape(999.dp)).background(Brush.horizontalGradient(Nava.goldGradient))
            .then(if (on) Modifier.press(onClick) else Modifier).padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) { T(if (busy) "请稍候…" else label, 16, FontWeight.Bold, color = Nava.goldInk, maxLines = 1) }
}

// Page heading: serif title over a small subtitle.
@Composable
fun NavaHeading(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 4.dp)) {
        NSerif(title, 26)
        T(subtitle, 12, color = c.ink3, modifier = Modifier.padding(top = 6.dp))
    }
}

@Composable
fun EmptyText(text: String) =
    Text(text, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = c.ink3, fontSize = 13.sp, textAlign = TextAlign.Center)
