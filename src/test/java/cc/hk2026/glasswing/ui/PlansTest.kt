package cc.hk2026.glasswing.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import stubs.server.Coupon

/** The Plans tab (舰级) of MainActivity against the stub server. */
class PlansTest : UiHarness() {
    @Before fun open() { signIn("new@glasswing.test", "new12345") }

    /** A tappable node whose only text is [t] (period chips; plan tiles also carry a period title). */
    private fun only(t: String) = hasClickAction() and SemanticsMatcher("only text $t") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(t)
    }

    private fun tap(m: SemanticsMatcher, scroll: Boolean = true) =
        compose.onNode(m).let { if (scroll) it.performScrollTo() else it }.performClick()

    private fun waitText(t: String) = until { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun waitToast(t: String) = until { s.toast == t }
    private fun buy() = tap(hasText("启航 · ", substring = true) and hasClickAction())

    private fun pick(plan: String, period: String) {
        tap(hasText(plan) and hasClickAction())
        tap(only(period))
    }

    private fun orders() = server.state.orders.filter { it.userId == account("new@glasswing.test")!!.id }

    // J9: plan + period → order saved → two methods show the picker → QR dialog → unpaid, then paid
    @Test fun buyPicksMethodPaysByQrAndActivatesOncePaid() {
        tab("舰级")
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
        tab("舰级")
        pick("远航", "月付")
        buy()
        val page = opened()
        assertEquals("${server.base}/pay/${orders().single().tradeNo}?method=2", page.dataString)
        assertEquals(0, count("选择支付方式"))
        waitText("支付完成后返回 App，点这里刷新会员状态")
    }

    @Test fun fullCouponActivatesWithoutPayment() {
        server.state.coupons += Coupon("FREE100", "percent", 100, null) // a free order: set up by the test alone
        tab("舰级")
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
        tab("舰级")
        buy()
        waitText("选择支付方式")
        tap(hasText("取消") and hasClickAction(), scroll = false)
        buy() // the server refuses while the first order is unpaid
        until { orders().size == 2 }
        waitText("选择支付方式")
        assertEquals(listOf(2, 0), orders().map { it.status }) // the first cancelled, the retry saved
        assertNull(s.toast)
    }

    // The red packet teased on Home after sign-in: unsealed and redeemed, it opens this tab with its code.
    @Test fun redPacketCodeKeptOnlyOnItsPlansYearlyPeriod() {
        val rp = s.redPacket!!
        tap("点击拆开")
        tap("立即去开通")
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
