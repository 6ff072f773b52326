/*
 * Shows the appearance label chosen by s.appearance (0, 1 or 2), then a chevron.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.Composable

@Composable
fun AppearanceOption(s: AppState) {
    T(listOf("跟随系统", "深色", "浅色")[s.appearance], 13, color = C.ink3)
    Chevron()
}
