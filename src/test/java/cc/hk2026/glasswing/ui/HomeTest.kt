package cc.hk2026.glasswing.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.vpn.GlassVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Home of MainActivity against the stub server. */
class HomeTest : UiHarness() {
    private fun startedService(action: String): Intent {
        until { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService.also { assertEquals(action, it.action) }
    }

    /** Root's consent launcher started the system's VPN dialog; the user allows it. */
    private fun allowVpn() {
        var ask: Intent? = null
        until {
            scenario.onActivity { a -> ask = shadowOf(a).nextStartedActivityForResult?.intent?.takeIf { s.needsVpnConsent?.filterEquals(it) == true } }
            ask != null
        }
        scenario.onActivity { shadowOf(it).receiveResult(ask, Activity.RESULT_OK, null) }
    }

    // J5 + J6: slide to start → the system's consent → the service starts the core → 航行中 with
    // the timer; the mode switch reconnects while up with the other config; slide again to stop.
    // The server's route notice shows on Home.
    @Test fun slideToConnectSwitchModeAndDisconnect() {
        server.state.routeMessage = "香港 主入口维护中"
        signIn(plan = 2)
        until { s.nodes.isNotEmpty() }
        shown("已停泊 · 未连接")
        shown("香港 主入口维护中")
        compose.onNodeWithText("滑动启航").performTouchInput {
            swipe(Offset(height / 2f, centerY), Offset(width - 4f, centerY), 400)
        }
        allowVpn()
        val first = startedService(GlassVpnService.ACTION_START)
        val svc: ServiceController<GlassVpnService> = Robolectric.buildService(GlassVpnService::class.java, first).create().startCommand(0, 1)
        shown("航行中 · 已加密")
        shown("00:00:0")
        shown("滑动停泊")

        tap("全程护航")
        assertEquals(RouteMode.Global, s.routeMode)
        svc.withIntent(startedService(GlassVpnService.ACTION_STOP)).startCommand(0, 2)
        // after the stop the app connects again with the new mode
        allowVpn()
        val again = startedService(GlassVpnService.ACTION_START)
        assertNotEquals(first.getStringExtra("config"), again.getStringExtra("config"))
        svc.withIntent(again).startCommand(0, 3)
        shown("航行中 · 已加密")

        // the accessible click of the slide stops it too
        compose.onNodeWithText("滑动停泊").performSemanticsAction(SemanticsActions.OnClick)
        svc.withIntent(startedService(GlassVpnService.ACTION_STOP)).startCommand(0, 4)
        shown("已停泊 · 未连接")
        assertEquals(VpnState.Disconnected, s.vpn)
        // a new start keeps the chosen mode
        start()
        assertEquals(RouteMode.Global, s.routeMode)
    }
}
