package cc.hk2026.glasswing.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LinesTest : UiHarness() {
    private fun search(text: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    // J7: a quick port on Home picks its line; Lines lists by region with latency, searches,
    // filters residential lines, picks a line, then smart selection again.
    @Test fun linesByRegionSearchFilterAndPick() {
        signIn(plan = 4)   // the residential plan: every line plus 达拉斯
        until { s.nodes.size == 6 && s.nodes.all { it.shownMs != null } }
        compose.onAllNodes(hasText(" ms", substring = true) and hasClickAction()).onFirst().performClick()
        val port = s.nodes.first { it.id == s.selectedNodeId }
        assertEquals("已切换到 ${port.name}", s.toast)

        tab("航线")
        listOf("亚洲", "美洲", "欧洲", "大洋洲", "东京", "达拉斯", "悉尼", "选用").forEach { shown(it) }
        gone("—")
        search("东京")
        gone("欧洲")
        shown("东京")
        search("火星")
        shown("没有匹配的航线")
        search("")
        tap("住宅 IP", exact = true)
        shown("达拉斯")
        gone("亚洲")
        tap("全部")

        tap("智能航线")
        shown("已选")
        assertTrue(s.smartSelection)
        tap("JP", exact = true)
        assertEquals("已切换到 东京", s.toast)
        assertTrue(s.selectedNodeId!!.startsWith("JP"))
        shown("选用")
    }

    // Back on the Lines tab a minute after the last measurement, the latency is measured again.
    @Test fun linesTabRemeasuresAfterAMinute() {
        signIn(plan = 2)
        until { s.nodes.isNotEmpty() && s.nodes.all { it.latency != null } }
        AppState::class.java.getDeclaredField("lastPingAt").apply { isAccessible = true }.setLong(s, System.currentTimeMillis() - 61_000)
        s.wayTests.clear()
        tab("航线")
        until { s.wayTests.isNotEmpty() }
    }

    // J8: the residential card shows the offer; picking a country goes to Plans with the offered
    // plan, and the server keeps the preference.
    @Test fun residentialCountryToItsPlan() {
        signIn("demo@glasswing.test", "demo12345")
        tab("航线")
        shown("专属住宅线路")
        tap("专属住宅线路")
        shown("开通专属住宅线路")
        shown("已满")
        tap("日本")
        tap("去开通")
        until { s.tab == Tab.Plans }
        assertEquals("JP", account(s.user!!.email)!!.resiPrefer)
        shown("以 住宅专享 启航")
    }
}
