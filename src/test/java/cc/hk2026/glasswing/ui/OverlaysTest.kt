package cc.hk2026.glasswing.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.server.Order

/** The overlays opened from the Me tab of MainActivity, against the stub server. */
class OverlaysTest : UiHarness() {
    private fun texts(prefix: String) = compose.onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes()
        .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString() }

    private fun demo() { signIn("demo@glasswing.test", "demo12345"); tab("舰长") }

    // J14: the traffic log, one row per day, oldest first (UsageByDay).
    @Test fun usageByDay() {
        demo()
        tap("流量用量")
        shown("上传 150.0 MB")
        assertEquals(
            listOf("上传 120.0 MB · 下载 3.32 GB", "上传 80.0 MB · 下载 2.05 GB", "上传 200.0 MB · 下载 5.08 GB",
                "上传 60.0 MB · 下载 1.46 GB", "上传 150.0 MB · 下载 4.00 GB"),
            texts("上传 "),
        )
    }

    // J15: sessions listed, this device marked, another one signed out.
    @Test fun devicesSignOut() {
        val a = account(signIn())!!
        server.state.login(a)
        tab("舰长")
        tap("登录设备")
        shown("本机")
        shown("未知设备")
        tap("下线")
        until { server.state.sessions.count { it.userId == a.id } == 1 }
        gone("未知设备")
        shown("本机")
    }

    // J16: orders with their status labels and amounts.
    @Test fun orders() {
        val a = account("demo@glasswing.test")!!
        server.state.orders += Order(server.state.tradeNo(), a.id, 2, "year_price", 23800, 3, applied = true) // paid: by the test alone
        demo()
        tap("我的订单")
        shown("已完成")
        shown("已取消")
        shown("¥238")
    }

    // J18: articles grouped by category, categories in HelpPageSortedBy order; one opens.
    @Test fun help() {
        demo()
        tap("帮助中心")
        shown("连不上怎么办")
        val tops = listOf("常见问题", "新手入门", "账户与支付").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        tap("连不上怎么办")
        shown("下拉刷新线路")
    }

    // J20: the notices fetched at login.
    @Test fun notices() {
        demo()
        tap("公告")
        shown("五一线路扩容")
        shown("客户端 1.2.9 发布")
    }

    // J19: a new ticket, then its thread: reply, close.
    @Test fun tickets() {
        val a = account(signIn())!!
        tab("舰长")
        tap("工单客服")
        tap("新建工单")
        type(0, "香港线路断流"); type(1, "晚上经常断开")
        tap("提交工单")
        shown("待回复")
        tap("香港线路断流")
        shown("晚上经常断开")
        type(0, "换了线路也一样")
        tap("发送")
        shown("换了线路也一样")
        tap("关闭工单")
        shown("工单已关闭")
        val t = server.state.tickets.single { it.userId == a.id }
        assertEquals(1, t.status)
        assertEquals(listOf("晚上经常断开", "换了线路也一样"), t.messages.map { it.message })
    }
}
