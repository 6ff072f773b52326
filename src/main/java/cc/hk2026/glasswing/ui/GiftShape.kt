/*
 * Pairs a Path with a fill that defaults to GiftFill.None and an optional stroke color.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

class GiftShape(val path: Path, val fill: GiftFill = GiftFill.None, val stroke: Color? = null, val sw: Float = 1f)
