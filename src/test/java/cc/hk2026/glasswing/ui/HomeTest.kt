package cc.hk2026.glasswing.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import cc.hk2026.glasswing.MainActivity
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.vpn.GlassVpnService
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** MainActivity started as a user starts it, against the stub server. */
@Config(qualifiers = "w400dp-h900dp")
abstract class AppHarness {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun up() { server = StubServer.start(); System.setProperty("glasswing.api", server.base) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var running: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = running!!.get()

    /** Closes the app: the activity's view model is cleared, its loops end with it. */
    @After fun close() { running?.pause()?.stop()?.destroy(); running = null }

    /** (Re)starts the app; the state is the activity's own view model. */
    fun start(): AppState {
        close()
        running = Robolectric.buildActivity(MainActivity::class.java).setup()
        return ViewModelProvider(activity)[AppState::class.java].also { s -> until { s.remote != null } }
    }

    /** Starts the app and logs in through AppState.login; a fresh account (on [plan]) unless [email] is given. */
    fun login(email: String? = null, password: String = "secret123", plan: Int? = null): AppState {
        val e = email ?: "u${server.state.nextId()}@glasswing.test"
        if (email == null) server.state.newAccount(e, password).also { a -> plan?.let { server.state.extend(a, it, months = 1) } }
        return start().also { s -> assertTrue(s.await { login(e, password) }) }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> AppState.await(block: suspend AppState.() -> T): T {
        val job = viewModelScope.async { block() }
        until { job.isCompleted }
        return job.getCompleted()
    }

    fun until(cond: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    fun shown(text: String) = until { count(text) > 0 }
    fun gone(text: String) = until { count(text) == 0 }
    fun tap(text: String, exact: Boolean = false) = compose.onAllNodes(hasText(text, substring = !exact) and hasClickAction()).onFirst().performClick()
}

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppHarness() {
    private fun startedService(action: String): Intent {
        until { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService.also { assertEquals(action, it.action) }
    }

    /** Root's consent launcher started the system's VPN dialog; the user allows it. */
    private fun AppState.allowVpn() {
        var ask: Intent? = null
        until { shadowOf(activity).nextStartedActivityForResult?.intent?.takeIf { needsVpnConsent?.filterEquals(it) == true }?.also { ask = it } != null }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null)
    }

    // J5 + J6: slide to start → the system's consent → the service starts the core → 航行中 with
    // the timer; the mode switch reconnects while up with the other config; slide again to stop.
    // The server's route notice shows on Home.
    @Test fun slideToConnectSwitchModeAndDisconnect() {
        server.state.routeMessage = "香港 主入口维护中"
        val s = login("demo@glasswing.test", "demo12345")
        until { s.nodes.isNotEmpty() }
        shown("已停泊 · 未连接")
        shown("香港 主入口维护中")
        compose.onNodeWithText("滑动启航").performTouchInput {
            swipe(Offset(height / 2f, centerY), Offset(width - 4f, centerY), 400)
        }
        s.allowVpn()
        val first = startedService(GlassVpnService.ACTION_START)
        val svc: ServiceController<GlassVpnService> = Robolectric.buildService(GlassVpnService::class.java, first).create().startCommand(0, 1)
        shown("航行中 · 已加密")
        shown("00:00:0")
        shown("滑动停泊")

        tap("全程护航")
        assertEquals(RouteMode.Global, s.routeMode)
        svc.withIntent(startedService(GlassVpnService.ACTION_STOP)).startCommand(0, 2)
        // after the stop the app connects again with the new mode
        s.allowVpn()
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
        assertEquals(RouteMode.Global, start().routeMode)
    }
}
