package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** The Me tab and its overlays, hosted with the theme, against the stub server. */
@Config(qualifiers = "w400dp-h2400dp")
abstract class MeHarness {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun up() { server = StubServer.start(); System.setProperty("glasswing.api", server.base) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Runs [block] on the state's own scope, letting the main looper turn until it is done. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> AppState.await(block: suspend AppState.() -> T): T {
        val job = viewModelScope.async { block() }
        until { job.isCompleted }
        return job.getCompleted()
    }

    /** A fresh account on the stub (or [email] of the seed), logged in through AppState.login. */
    fun login(email: String? = null, password: String = "secret123"): AppState {
        val e = email ?: "u${server.state.nextId()}@glasswing.test"
        if (email == null) server.state.newAccount(e, password)
        return AppState(app).also { s -> until { s.remote != null }; assertTrue(s.await { login(e, password) }) }
    }

    fun host(content: @Composable () -> Unit) = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        .setContent { GlassTheme(true, remember { HazeState() }, content) }
    fun show(s: AppState) = host { Box { MeScreen(s); OverlayHost(s) } }

    /** Turns the main looper (network results land there) and the UI until [cond] holds. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); Thread.sleep(10)
        }
    }
    fun shown(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun tap(text: String) = compose.onNodeWithText(text, substring = true).performClick()
    fun type(i: Int, text: String) = compose.onAllNodes(hasSetTextAction())[i].performTextInput(text)
    fun account(email: String) = server.state.accounts.firstOrNull { it.email == email }
}

@RunWith(RobolectricTestRunner::class)
class MeTest : MeHarness() {
    // J11: the card shows plan, traffic and balance; a pull refreshes it; with the API down a
    // new start shows the cached account under the offline banner.
    @Test fun accountRefreshAndOffline() {
        val s = login("demo@glasswing.test", "demo12345")
        show(s)
        shown("demo@glasswing.test")
        val a = account("demo@glasswing.test")!!
        shown("远航 · 剩 ${(a.expiredAt - System.currentTimeMillis() / 1000) / 86400} 天")
        shown("16.51 GB / 300.00 GB")
        shown("¥0")
        a.balance = 1234
        compose.onRoot().performTouchInput { swipeDown() }
        shown("¥12.34")

        val own = StubServer.start()
        try {
            System.setProperty("glasswing.api", own.base)
            login("demo@glasswing.test", "demo12345")
            own.stop()
            // a restart reads the stored token and the cached account back
            val s2 = AppState(app)
            until { s2.offline }
            host { MeScreen(s2) }
            shown("网络不稳定")
            shown("demo@glasswing.test")
        } finally { System.setProperty("glasswing.api", server.base) }
    }

    // J12: the check-in row (config.checkin.enabled) checks in once a day.
    @Test fun checkin() {
        val s = login()
        show(s)
        shown("签到领 60 分钟 · 0/7")
        tap("每日签到")
        shown("今天已签到，明天再来")
        assertEquals(1, s.checkin?.daysUsed)
        until { s.subscribe?.planName == "体验会员" }
    }

    // J13: appearance cycles 深色 → 浅色 → 跟随系统, auto-connect toggles; a new start reads both.
    @Test fun settingsPersist() {
        val s = login()
        show(s)
        shown("深色")
        tap("外观")
        shown("浅色")
        tap("启动时自动连接")
        until { s.autoConnect }
        val again = AppState(app)
        assertEquals(2, again.appearance)
        assertTrue(again.autoConnect)
        tap("外观")
        shown("跟随系统")
    }

    // J23: delete account from its page; the stub no longer knows the account, the app is logged out.
    @Test fun deleteAccount() {
        val s = login()
        val email = s.user!!.email
        show(s)
        tap("删除账户")
        tap("删除并退出")
        until { !s.loggedIn }
        assertEquals(null, account(email))
    }

    // J27: a link from remote config opens in the browser.
    @Test fun linkOpens() {
        val s = login()
        show(s)
        tap("在线客服")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://support.example.com/chat", i.dataString)
    }

    // J21: a valid card credits the balance and closes the page; an unknown one shows the
    // stub's message and keeps the page open.
    @Test fun redeem() {
        val s = login()
        show(s)
        tap("兑换码")
        type(0, "NOPE-1")
        tap("立即兑换")
        until { s.toast == "兑换码无效或已被使用" }
        assertEquals(Overlay.Redeem, s.overlay)
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        type(0, " gift-50 ")
        tap("立即兑换")
        until { s.overlay == null }
        assertEquals(5000, s.user?.balance)
    }

    // J22: a wrong old password is refused and nothing changes; the right one changes it and logs out.
    @Test fun changePassword() {
        val s = login()
        val email = s.user!!.email
        show(s)
        tap("修改密码")
        type(0, "wrongpass"); type(1, "newpass123"); type(2, "newpass123")
        tap("更新密码")
        until { s.toast == "旧密码有误" }
        assertTrue(s.loggedIn)
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        type(0, "secret123")
        tap("更新密码")
        until { !s.loggedIn }
        assertEquals("newpass123", account(email)!!.password)
    }
}
