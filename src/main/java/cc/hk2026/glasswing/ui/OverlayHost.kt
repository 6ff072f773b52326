/*
 * Shows the page for s.overlay full screen above the tabs, with a title bar whose back text and
 * the system back key both clear s.overlay. The background is applied before the status and
 * navigation bar insets, so it also fills behind the system bars.
 */
package cc.hk2026.glasswing.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 全屏浮层：标题、返回（含系统返回键）与 s.overlay 对应的页面。
@Composable
fun OverlayHost(s: AppState) {
    // Nothing is composed when overlay is null, so the back handler is registered only while a
    // page is open.
    val o = s.overlay ?: return
    BackHandler { s.overlay = null }
    // The empty pointerInput keeps taps from reaching the tab content underneath.
    Column(Modifier.fillMaxSize().background(c.screen).pointerInput(Unit) {}.statusBarsPadding().navigationBarsPadding()) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
            // press comes before padding, so the 8dp padding is part of the tap target.
            T("‹ 返回", 15, FontWeight.SemiBold, color = c.accent, modifier = Modifier.align(Alignment.CenterStart).press { s.overlay = null }.padding(8.dp))
            Box(Modifier.align(Alignment.Center)) { NSerif(o.title, 18) }
        }
        // Weight gives the page all the height left below the title bar.
        Box(Modifier.weight(1f).fillMaxWidth()) { OverlayPage(s, o) }
    }
}
