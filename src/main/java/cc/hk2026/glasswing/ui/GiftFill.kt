/*
 * Selects how a shape is filled: a flat color, a linear or radial gradient, or nothing.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.ui.graphics.Color

sealed class GiftFill {
    class Solid(val color: Color) : GiftFill()
    /**
     * Each stop pairs a Float position with a Color.
     */
    class Linear(val stops: List<Pair<Float, Color>>, val x0: Float, val y0: Float, val x1: Float, val y1: Float) : GiftFill()
    class Radial(val stops: List<Pair<Float, Color>>, val cx: Float, val cy: Float, val r: Float) : GiftFill()
    object None : GiftFill()
}
