package cc.hk2026.glasswing.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Me tab (舰长) of MainActivity against the stub server. */
class MeTest : UiHarness() {
    // J11: the card shows plan, traffic and balance; a pull refreshes it; with the API down a
    // new start shows the cached account under the offline banner.
    @Test fun accountRefreshAndOffline() {
        val a = account("demo@glasswing.test")!!
        server.state.extend(a, 2, seconds = 335 * 86400 + 43200) // the plan, given by the test; mid-day: no second ticks the count over
        signIn("demo@glasswing.test", "demo12345")
        tab("舰长")
        shown("demo@glasswing.test")
        shown("远航 · 剩 335 天")
        shown("16.51 GB / 300.00 GB")
        shown("¥0")
        a.balance = 1234
        compose.onRoot().performTouchInput { swipeDown() }
        shown("¥12.34")

        server.stop()
        start() // a restart reads the stored token and the cached account back
        tab("舰长")
        shown("网络不稳定")
        shown("demo@glasswing.test")
    }

    // J12: the check-in row (config.checkin.enabled) checks in once a day.
    @Test fun checkin() {
        signIn()
        tab("舰长")
        shown("签到领 60 分钟 · 0/7")
        tap("每日签到")
        shown("今天已签到，明天再来")
        assertEquals(1, s.checkin?.daysUsed)
        until { s.subscribe?.planName == "体验会员" }
    }

    // J13: appearance cycles 深色 → 浅色 → 跟随系统, auto-connect toggles; a new start reads both.
    @Test fun settingsPersist() {
        signIn()
        tab("舰长")
        shown("深色")
        tap("外观")
        shown("浅色")
        tap("启动时自动连接")
        until { s.autoConnect }
        start()
        assertEquals(2, s.appearance)
        assertTrue(s.autoConnect)
        tab("舰长")
        tap("外观")
        shown("跟随系统")
    }

    // J23: delete account from its page; the stub no longer knows the account, the app is logged out.
    @Test fun deleteAccount() {
        val email = signIn()
        tab("舰长")
        tap("删除账户")
        tap("删除并退出")
        until { !s.loggedIn }
        assertEquals(null, account(email))
    }

    // J27: a link from remote config opens in the browser.
    @Test fun linkOpens() {
        signIn()
        tab("舰长")
        tap("在线客服")
        assertEquals("https://support.example.com/chat", opened().dataString)
    }

    // J21: a valid card credits the balance and closes the page; an unknown one shows the
    // stub's message and keeps the page open.
    @Test fun redeem() {
        signIn()
        tab("舰长")
        tap("兑换码")
        type(0, "NOPE-1")
        tap("立即兑换")
        until { s.toast == "兑换码无效或已被使用" }
        assertEquals(Overlay.Redeem, s.overlay)
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        type(0, " gift-88 ")
        tap("立即兑换")
        until { s.overlay == null }
        assertEquals(88, s.user?.balance)
    }

    // J22: a wrong old password is refused and nothing changes; the right one changes it and logs out.
    @Test fun changePassword() {
        val email = signIn()
        tab("舰长")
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
