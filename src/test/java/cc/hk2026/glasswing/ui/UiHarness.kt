package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.hk2026.glasswing.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** The ui tests' host: MainActivity as a user starts it, against a fresh stub API server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
abstract class UiHarness {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var server: StubServer
    lateinit var scenario: ActivityScenario<MainActivity>
    /** The AppState MainActivity holds (by viewModels()). */
    lateinit var s: AppState

    @Before fun up() {
        // The default ViewModel factory is a static singleton holding the first test's Application;
        // dropped, MainActivity's AppState gets this test's (its prefs, its receivers).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = StubServer.start(); System.setProperty("glasswing.api", server.base); start()
    }
    @After fun down() { scenario.close(); server.stop() }

    /** Starts MainActivity (again, the running one closed: a restart) and takes its AppState. */
    fun start() {
        if (::scenario.isInitialized) scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { s = ViewModelProvider(it)[AppState::class.java] }
    }

    /** Signs in on AuthScreen, the config in ([email] of the seed, else a fresh stub account, on [plan] if given), and waits out the refresh after it. */
    fun signIn(email: String? = null, password: String = "secret123", plan: Int? = null): String {
        val e = email ?: "u${server.state.nextId()}@glasswing.test".also {
            val a = server.state.newAccount(it, password); plan?.let { p -> server.state.extend(a, p, months = 1) }
        }
        until { s.remote != null }
        shown("登录你的账号")
        type(0, e); type(1, password)
        tap("登录", exact = true)
        until { s.redPacket != null } // refreshAll is then past account, plans, notices and check-in
        return e
    }

    /** Taps [label] on the tab bar: the last node with that text, the bar coming after the tab. */
    fun tab(label: String) = compose.onAllNodesWithText(label).onLast().performClick()

    /** Turns the main looper (network results land there) and the UI until [cond] holds. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); Thread.sleep(10)
        }
    }
    fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    fun shown(text: String) = until { count(text) > 0 }
    fun gone(text: String) = until { count(text) == 0 }
    /** Taps the first tappable node holding [text] (all of it if [exact]). */
    fun tap(text: String, exact: Boolean = false) = compose.onAllNodes(hasText(text, substring = !exact) and hasClickAction()).onFirst().performClick()
    fun type(i: Int, text: String) = compose.onAllNodes(hasSetTextAction())[i].performTextInput(text)
    fun account(email: String) = synchronized(server.state) { server.state.accounts.firstOrNull { it.email == email } }

    /** The next page the app opened in the browser, waited for. */
    fun opened(): Intent {
        var i: Intent? = null
        until { i = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; i != null }
        return i!!
    }
}
