package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The Plans tab against the stub server: PlansScreen hosted in a plain activity with the theme. */
@RunWith(RobolectricTestRunner::class)
class PlansTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)) }
    }).around(compose)

    private lateinit var server: StubServer
    private lateinit var s: AppState

    @Before fun open() {
        server = StubServer.start()
        System.setProperty("glasswing.api", server.base)
        s = AppState(app)
        s.viewModelScope.launch { s.login("new@glasswing.test", "new12345") }
        until { s.plans.isNotEmpty() && s.redPacket != null }
    }

    @After fun close() = server.stop()

    private fun show() = compose.setContent { GlassTheme(true, remember { HazeState() }) { PlansScreen(s) } }

    /** A tappable node whose only text is [t] (period chips; plan tiles also carry a period title). */
    private fun only(t: String) = hasClickAction() and SemanticsMatcher("only text $t") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(t)
    }

    private fun tap(m: SemanticsMatcher, scroll: Boolean = true) =
        compose.onNode(m).let { if (scroll) it.performScrollTo() else it }.performClick()

    /** Waits for [c], running the main looper meanwhile (the API answers on IO threads). */
    private fun until(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!c()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); Thread.sleep(10)
        }
    }

    private fun waitText(t: String) = until { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun waitToast(t: String) = until { s.toast == t }
    private fun buy() = tap(hasText("启航", substring = true) and hasClickAction())

    private fun pick(plan: String, period: String) {
        tap(hasText(plan) and hasClickAction())
        tap(only(period))
    }

    private fun orders() = server.state.orders.filter { it.userId == server.state.accounts.first { a -> a.email == "new@glasswing.test" }.id }

    // J9: plan + period → order saved → two methods show the picker → QR dialog → unpaid, then paid
    @Test fun buyPicksMethodPaysByQrAndActivatesOncePaid() {
        show()
        pick("巡洋", "年付")
        buy()
        waitText("选择支付方式")
        val o = orders().single()
        assertEquals(3 to "year_price", o.planId to o.period)
        tap(hasText("支付宝") and hasClickAction(), scroll = false)
        waitText("扫码付款")
        tap(hasText("我已付款") and hasClickAction(), scroll = false)
        waitToast("暂未收到付款，稍后可在「舰长 › 订单记录」查看")
        o.status = 3 // the payment arrives: only the test may mark an order paid
        tap(hasText("我已付款") and hasClickAction(), scroll = false)
        waitToast("支付成功，会员已开通")
        until { s.subscribe?.planId == 3 && s.subscribe?.hasPlan == true }
        until { compose.onAllNodesWithText("扫码付款").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun oneMethodChecksOutDirectlyInTheBrowser() {
        server.state.methods.removeAt(0) // only USDT (a pay page link) is left
        show()
        pick("远航", "月付")
        buy()
        var opened: Intent? = null
        until {
            opened = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; opened != null
        }
        assertEquals("${server.base}/pay/${orders().single().tradeNo}?method=2", opened!!.dataString)
        assertEquals(0, compose.onAllNodesWithText("选择支付方式").fetchSemanticsNodes().size)
        waitText("支付完成后返回 App，点这里刷新会员状态")
    }

    @Test fun fullCouponActivatesWithoutPayment() {
        show()
        pick("轻舟", "季付")
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("FREE100")
        buy()
        waitText("选择支付方式")
        tap(hasText("USDT") and hasClickAction(), scroll = false)
        waitToast("开通成功")
        until { s.subscribe?.planId == 1 && s.subscribe?.hasPlan == true }
        assertEquals(0 to 3, orders().single().let { it.total to it.status })
        assertEquals(0, compose.onAllNodesWithText("扫码付款").fetchSemanticsNodes().size)
    }

    @Test fun unpaidOrderIsCancelledAndTheSaveRetried() {
        show()
        buy()
        waitText("选择支付方式")
        tap(hasText("取消") and hasClickAction(), scroll = false)
        buy() // the server refuses while the first order is unpaid
        until { orders().size == 2 }
        waitText("选择支付方式")
        assertEquals(listOf(2, 0), orders().map { it.status }) // the first cancelled, the retry saved
        assertNull(s.toast)
    }

    @Test fun redPacketCodeKeptOnlyOnItsPlansYearlyPeriod() {
        val rp = s.redPacket!!
        // what redeeming the red packet on Home hands to the Plans tab
        s.redPacketCode = rp.code; s.redPacketPlanId = rp.planId; s.redPacketPrice = rp.price
        show()
        waitText(rp.code!!)
        tap(only("月付"))
        waitToast("红包仅限年卡，已清空优惠码")
        assertEquals(0, compose.onAllNodesWithText(rp.code!!).fetchSemanticsNodes().size)
        tap(only("年付"))
        waitText(rp.code!!)
        buy()
        waitText("选择支付方式")
        val o = orders().single()
        assertEquals(listOf<Any?>(rp.planId, "year_price", rp.code, rp.price), listOf(o.planId, o.period, o.coupon, o.total))
    }
}
