package cc.hk2026.glasswing.ui

import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import cc.hk2026.glasswing.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

// J1-J4 and the appearance setting, from MainActivity against the stub API server.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: StubServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun start() {
        server = StubServer.start()
        System.setProperty("glasswing.api", server.base)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun stop() { scenario.close(); server.stop() }

    // Network replies arrive on other threads in real time; the main looper and the compose clock
    // are stepped alongside until the text shows.
    private fun waitFor(text: String, substring: Boolean = false) {
        repeat(200) {
            if (rule.onAllNodesWithText(text, substring).fetchSemanticsNodes(false).isNotEmpty()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
        }
        fail("「$text」 never showed")
    }

    private fun type(field: Int, text: String) = rule.onAllNodes(hasSetTextAction())[field].performTextInput(text)
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun code(email: String) = synchronized(server.state) { server.state.mailbox[email] }!!
    private fun account(email: String) = synchronized(server.state) { server.state.accounts.first { it.email == email } }

    private fun logIn(email: String, password: String) {
        waitFor("登录你的账号")
        type(0, email); type(1, password); tap("登录")
    }

    @Test fun j1LogInWrongPasswordThenRightAndStayLoggedInAfterRestart() {
        waitFor("登录你的账号")
        // Nothing typed yet: the submit button takes no taps.
        rule.onNodeWithText("登录").assertHasNoClickAction()
        logIn("Demo@Glasswing.test", "wrong-pass")
        waitFor("邮箱或密码错误")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("demo12345")
        tap("登录")
        waitFor("舰长")
        waitFor("远航", substring = true)

        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("舰长")
        assertTrue(rule.onAllNodesWithText("登录你的账号").fetchSemanticsNodes(false).isEmpty())
    }

    @Test fun j2SendCodeWithCooldownThenRegisterWithCodeAndInvite() {
        val email = "sailor@glasswing.test"
        waitFor("登录你的账号")
        tap("没有账号？去注册")
        waitFor("注册新账号")
        type(0, email)
        tap("发送验证码")
        waitFor("秒后重发", substring = true)
        assertTrue(code(email).isNotEmpty())
        // While the cooldown runs the button takes no taps; after 60 s it is back.
        rule.onNodeWithText("秒后重发", substring = true).assertHasNoClickAction()
        repeat(61) { rule.mainClock.advanceTimeBy(1000) }
        waitFor("发送验证码")

        type(1, code(email)); type(2, "sail12345"); type(3, "GLASS88")
        tap("注册")
        waitFor("舰长")
        assertEquals(account("inviter@glasswing.test").id, account(email).invitedBy)
    }

    @Test fun j3ResetPasswordWithEmailedCode() {
        val email = "new@glasswing.test"
        waitFor("登录你的账号")
        tap("忘记密码")
        waitFor("用邮箱验证码重设密码")
        type(0, email)
        tap("发送验证码")
        waitFor("秒后重发", substring = true)
        type(1, if (code(email) == "000000") "111111" else "000000"); type(2, "fresh12345")
        tap("重设密码")
        waitFor("邮箱验证码有误")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(code(email))
        tap("重设密码")
        waitFor("密码已重设，请登录")
        waitFor("登录你的账号")
        assertEquals("fresh12345", account(email).password)
        tap("登录")
        waitFor("舰长")
    }

    @Test fun j4GuestLogin() {
        waitFor("免注册试用")
        tap("免注册试用")
        waitFor("已用游客身份登录")
        waitFor("舰长")
        assertTrue(synchronized(server.state) { server.state.accounts.any { it.email.endsWith("@guest.glasswing.test") } })
    }

    @Test fun appearanceChoiceReachesTheTheme() {
        logIn("demo@glasswing.test", "demo12345")
        waitFor("舰长")
        tap("舰长")
        waitFor("深色")
        assertTrue(backgroundLuminance() < 0.25f)
        rule.onNodeWithText("深色").performScrollTo().performClick()
        waitFor("浅色")
        assertTrue(backgroundLuminance() > 0.6f)
    }

    // The aurora at the top edge of the window, drawn in the theme's colours.
    private fun backgroundLuminance(): Float {
        rule.waitForIdle(); rule.mainClock.advanceTimeBy(1500)
        val b = rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        return Color.luminance(b.getPixel(b.width / 2, 2))
    }
}
