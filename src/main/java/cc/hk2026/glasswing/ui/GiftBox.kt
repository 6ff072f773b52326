/*
 * Builds a gift box from a few filled rectangles in a 100 × 90 design space and draws it on a
 * Compose Canvas. gift() picks the node list, putting the lid under a rotation group whose angle
 * depends on open. draw() walks that tree recursively. GiftBox keeps the list across
 * recompositions, rebuilds it only when open changes, and scales the whole design uniformly into
 * whatever size the modifier gives the canvas.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate

// 礼盒：占位图形（盒身、盒盖、丝带），拆开时盒盖掀起。坐标在 100 × 90 的画布里。
private const val VW = 100f
private const val VH = 90f

private fun rect(l: Float, t: Float, r: Float, b: Float) = Path().apply { addRect(Rect(l, t, r, b)) }
private fun solid(path: Path, color: Color) = GiftNode.S(GiftShape(path, GiftFill.Solid(color)))

/**
 * The body rectangles come first and the lid group comes last, so the lid paints over the body
 * where they touch. The pivot (14, 44) is the lid's lower-left corner, and -24 degrees turns it
 * counterclockwise so that the right end lifts.
 */
private fun gift(open: Boolean): List<GiftNode> {
    val lid = listOf(
        solid(rect(14f, 30f, 86f, 44f), Nava.flagshipLight),
        solid(rect(45f, 30f, 55f, 44f), Color(0xFFB0283A)),
    )
    return listOf(
        solid(rect(20f, 44f, 80f, 86f), Nava.flagship),
        solid(rect(45f, 44f, 55f, 86f), Color(0xFFB0283A)),
        // 拆开后盒盖绕左上角掀起
        GiftNode.G(if (open) -24f else 0f, 14f, 44f, lid),
    )
}

/**
 * For a G node, draw rotates the canvas by deg about (px, py) and draws the kids inside that
 * rotation, so nested groups add up their rotations. Gradient stops are spread into the Brush
 * factory as vararg pairs.
 */
private fun DrawScope.draw(n: GiftNode) {
    when (n) {
        is GiftNode.G -> rotate(n.deg, Offset(n.px, n.py)) { n.kids.forEach { draw(it) } }
        is GiftNode.S -> {
            val s = n.shape
            when (val f = s.fill) {
                is GiftFill.Solid -> drawPath(s.path, f.color)
                is GiftFill.Linear -> drawPath(s.path, Brush.linearGradient(*f.stops.toTypedArray(), start = Offset(f.x0, f.y0), end = Offset(f.x1, f.y1)))
                is GiftFill.Radial -> drawPath(s.path, Brush.radialGradient(*f.stops.toTypedArray(), center = Offset(f.cx, f.cy), radius = f.r))
                GiftFill.None -> Unit
            }
            // The outline is drawn after the fill, and only when stroke is non-null. A None fill
            // still gets its outline.
            s.stroke?.let { drawPath(s.path, it, style = Stroke(s.sw)) }
        }
    }
}

@Composable
fun GiftBox(open: Boolean, modifier: Modifier) {
    val nodes = remember(open) { gift(open) }
    Canvas(modifier) {
        // 等比缩放后居中
        val k = minOf(size.width / VW, size.height / VH)
        // Example: a 300 × 180 canvas gives k = min(3, 2) = 2, so the design is drawn 200 × 180
        // and shifted (300 − 200) / 2 = 50 px right and 0 px down.
        translate((size.width - VW * k) / 2, (size.height - VH * k) / 2) {
            scale(k, Offset.Zero) { nodes.forEach { draw(it) } }
        }
    }
}
