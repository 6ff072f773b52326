/*
 * Runs the sign-in, register, password-reset and guest flows, plus the appearance switch, as
 * Compose UI tests. Helpers from UiHarness type into fields, tap and wait for text on screen;
 * start() relaunches the app, which lets a test check that a login survives a restart. code()
 * reads the verification code the stub server stored for an email, and retype() replaces the text
 * in an editable field by its index. Native graphics mode makes captureToImage render real pixels,
 * so the theme test can measure the background's brightness.
 */
package cc.hk2026.glasswing.ui

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

// J1-J4 and the appearance setting, from MainActivity against the stub API server.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthScreenTest : UiHarness() {
    /**
     * Reads the mailbox while holding the lock on server.state; the !! makes a missing code fail
     * the test.
     */
    private fun code(email: String) = synchronized(server.state) { server.state.mailbox[email] }!!
    /**
     * The index counts editable text fields in screen order; replacing the text, rather than
     * typing more, clears a wrong earlier entry.
     */
    private fun retype(field: Int, text: String) = compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)

    @Test fun j1LogInWrongPasswordThenRightAndStayLoggedInAfterRestart() {
        shown("登录你的账号")
        // Nothing typed yet: the form sends it as it is and shows the server's message.
        tap("登录", exact = true)
        shown("邮箱或密码错误")
        // The email is typed in mixed case and the login is still expected to succeed.
        type(0, "Demo@Glasswing.test"); type(1, "demo12345")
        tap("登录", exact = true)
        shown("舰长")
        shown("未开通")

        // Relaunching must land straight on the signed-in screen.
        start()
        shown("舰长")
        assertEquals(0, count("登录你的账号"))
    }

    @Test fun j2SendCodeWithCooldownThenRegisterWithCodeAndInvite() {
        val email = "sailor@glasswing.test"
        shown("登录你的账号")
        tap("没有账号？去注册")
        shown("注册新账号")
        type(0, email)
        tap("发送验证码")
        shown("秒后重发")
        assertTrue(code(email).isNotEmpty())
        // While the cooldown runs the button takes no taps; after 60 s it is back.
        compose.onNodeWithText("秒后重发", substring = true).assertHasNoClickAction()
        // Sixty-one one-second steps pass the 60-second cooldown with a second to spare.
        repeat(61) { compose.mainClock.advanceTimeBy(1000) }
        shown("发送验证码")

        // The fields in order are code, password and invite code.
        type(1, code(email)); type(2, "sail12345"); type(3, "GLASS88")
        tap("注册", exact = true)
        shown("舰长")
        // The invite code ties the new account to the inviter's account.
        assertEquals(account("inviter@glasswing.test")!!.id, account(email)!!.invitedBy)
    }

    @Test fun j3ResetPasswordWithEmailedCode() {
        val email = "new@glasswing.test"
        shown("登录你的账号")
        tap("忘记密码")
        shown("用邮箱验证码重设密码")
        type(0, email)
        tap("发送验证码")
        shown("秒后重发")
        // Picks a code that is sure to differ from the one sent.
        type(1, if (code(email) == "000000") "111111" else "000000"); type(2, "fresh12345")
        tap("重设密码", exact = true)
        shown("邮箱验证码有误")
        retype(1, code(email))
        tap("重设密码", exact = true)
        shown("密码已重设，请登录")
        shown("登录你的账号")
        // The stub server's account now holds the new password.
        assertEquals("fresh12345", account(email)!!.password)
        tap("登录", exact = true)
        shown("舰长")
    }

    @Test fun j4GuestLogin() {
        shown("免注册试用")
        tap("免注册试用")
        shown("已用游客身份登录")
        shown("舰长")
        // A guest account's email ends with the guest domain.
        assertTrue(synchronized(server.state) { server.state.accounts.any { it.email.endsWith("@guest.glasswing.test") } })
    }

    @Test fun appearanceChoiceReachesTheTheme() {
        signIn("demo@glasswing.test", "demo12345")
        tab("舰长")
        shown("深色")
        // The default theme is dark, so the top edge is dark.
        assertTrue(backgroundLuminance() < 0.25f)
        compose.onNodeWithText("深色").performScrollTo().performClick()
        shown("浅色")
        assertTrue(backgroundLuminance() > 0.6f)
    }

    // The aurora at the top edge of the window, drawn in the theme's colours.
    private fun backgroundLuminance(): Float {
        // Lets the theme change settle before the capture.
        compose.waitForIdle(); compose.mainClock.advanceTimeBy(1500)
        val b = compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        // Samples the pixel at the horizontal centre, 2 pixels below the top edge.
        return Color.luminance(b.getPixel(b.width / 2, 2))
    }
}
