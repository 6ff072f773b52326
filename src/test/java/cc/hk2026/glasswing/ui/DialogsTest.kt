package cc.hk2026.glasswing.ui

import androidx.activity.ComponentDialog
import androidx.compose.ui.test.hasContentDescription
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubs.server.Account

class DialogsTest : UiHarness() {
    private fun config(key: String, json: String) { server.state.config[key] = Json.parseToJsonElement(json) }

    // J10: a new account gets the tease; unsealing shows the price and the countdown; closed, the
    // Home pill opens it again; redeeming opens Plans on the red packet's yearly plan with its code.
    @Test fun redPacketTeaseUnsealPillRedeem() {
        // a minute into its 72 hours, so the countdown reads 4319:00 however fast the sign-in
        val a = Account(server.state.nextId(), "rp@glasswing.test", "secret123", createdAt = System.currentTimeMillis() / 1000 - 60)
        server.state.accounts += a
        signIn(a.email)
        shown("打开礼盒，领年卡新人优惠")
        tap("点击拆开")
        shown("礼盒已拆开 · 恭喜你")
        shown("原价 ¥238 · 立减 ¥39")
        shown(" 431")   // mm:ss of the 72 hours left
        tap("稍后再说")
        gone("礼盒已拆开")
        tap("恭喜获得新人馈赠 · 年卡 ¥199")
        shown("礼盒已拆开 · 恭喜你")
        tap("立即去开通")
        until { s.tab == Tab.Plans }
        shown("红包已抵扣 · 仅限年卡")
        shown("HB${a.id}")
        shown("以 远航 启航 · ¥199")
    }

    // J17: the invite prompt opens the poster; the poster's QR reads back as the invite link.
    @Test fun invitePromptToPoster() {
        config("invite_prompt", """{"mode": "once"}""")
        start() // the app reads the config as it starts
        signIn("inviter@glasswing.test", "invite12345")
        shown("朋友得 3 天、你得 3 天会员；朋友第一次付费，你再得 7 天。")
        tap("生成分享海报")
        until { compose.onAllNodes(hasContentDescription("分享海报")).fetchSemanticsNodes().isNotEmpty() }
        val link = "${server.base}/i/GLASS88"
        val qr = Poster.qrBitmap(link, 268)
        val px = IntArray(268 * 268).also { qr.getPixels(it, 0, 268, 0, 0, 268, 268) }
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(268, 268, px)))).text)
    }

    // J24: the announcement shows once per id, an optional update can be skipped, a forced one
    // stays even when skipped before and can't be dismissed with back.
    @Test fun popupOnceOptionalSkippedForcedStays() {
        config("popup", """{"enabled": true, "id": "n-7", "title": "航线扩容公告", "content": "新增东京线路"}""")
        config("update", """{"android": {"latest": "1.3.0", "min": "1.0.0", "notes": "修复若干问题"}}""")
        start()
        shown("航线扩容公告")
        tap("我知道了")
        shown("发现新版本 1.3.0")
        tap("稍后", exact = true)
        gone("发现新版本")

        start()
        until { s.remote != null }
        assertEquals(0, count("航线扩容公告") + count("发现新版本"))

        // a new announcement id shows again; then the update below the minimum is forced
        config("popup", """{"enabled": true, "id": "n-8", "title": "航线扩容公告", "content": "新增东京线路"}""")
        config("update", """{"android": {"latest": "1.3.0", "min": "1.3.0", "notes": "修复若干问题"}}""")
        start()
        shown("航线扩容公告")
        tap("我知道了")
        shown("需要更新后才能继续使用")
        assertEquals(0, count("稍后"))
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        shown("需要更新后才能继续使用")
        assertEquals(true, s.showUpdate)
    }
}
