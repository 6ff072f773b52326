// The start: does the Android host's part and nothing more. Starts the stub API server
// (stubs/server), points Api at it, runs MainActivity under Robolectric with native graphics,
// answers the VPN consent as the system dialog would and starts the services the app asks for.
// Commands come from stdin, one per line; after each the texts on screen are printed.
//   tap TEXT | type N TEXT | consent yes|no | wait SECONDS | back | shot FILE.png | quit
// With no input it prints the first screen, saves target/run/screen.png and exits.
package cc.hk2026.glasswing.launcher

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.hk2026.glasswing.MainActivity
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: Activity
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test fun run() {
        val server = StubServer.start()
        System.setProperty("glasswing.api", server.base)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        settle(3.0)
        val input = System.`in`.bufferedReader(Charsets.UTF_8)
        var line = input.readLine()
        if (line == null) { screen(); shot("target/run/screen.png") }
        while (line != null && line.trim() != "quit") {
            val cmd = line.trim()
            val arg = cmd.substringAfter(' ', "")
            try {
                when (cmd.substringBefore(' ')) {
                    "" -> {}
                    "tap" -> tap(arg)
                    "type" -> rule.onAllNodes(hasSetTextAction())[arg.substringBefore(' ').toInt() - 1].performTextInput(arg.substringAfter(' ', ""))
                    "consent" -> consent(arg == "yes")
                    "wait" -> settle(arg.toDouble())
                    "back" -> back()
                    "shot" -> shot(arg)
                    else -> out.println("? 不认识的命令：$cmd")
                }
            } catch (e: Throwable) { out.println("! " + (e.message ?: e.toString()).lineSequence().first()) }
            settle(0.6)
            screen()
            line = input.readLine()
        }
        scenario.close()
        server.stop()
    }

    // Lets time pass in steps: network threads run in real time, the main looper and the compose
    // clock are advanced alike, and services and consent requests are handled as they come.
    private fun settle(seconds: Double) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            services()
        }
    }

    private fun services() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedService ?: break
            val cls = Class.forName(i.component?.className ?: continue).asSubclass(Service::class.java)
            val c = services.getOrPut(cls.name) { Robolectric.buildService(cls, i).create() }
            c.withIntent(i).startCommand(0, ++startId)
        }
        while (true) { val i = sa.nextStoppedService ?: break; services.remove(i.component?.className)?.destroy() }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    private fun consent(yes: Boolean) {
        val req = pendingConsent() ?: return out.println("! 没有待答复的 VPN 授权请求")
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(req.intent, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    // The consent request waiting for an answer; the notification permission request Root makes
    // at start (its result is not used) is set aside.
    private fun pendingConsent(): ShadowActivity.IntentForResult? {
        val sa = shadowOf(activity)
        while (sa.peekNextStartedActivityForResult()?.intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) sa.nextStartedActivityForResult
        return sa.peekNextStartedActivityForResult()
    }

    private fun tap(text: String) {
        val exact = rule.onAllNodesWithText(text)
        val n = exact.fetchSemanticsNodes(false).size
        // The last match is the one drawn on top (a dialog's button, the tab bar).
        val node = if (n > 0) exact[n - 1] else rule.onAllNodesWithText(text, substring = true)[0]
        // A node with a click action gets it (as accessibility would, e.g. the slider); others a touch.
        if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) node.performSemanticsAction(SemanticsActions.OnClick) else node.performClick()
    }

    private fun back() {
        val d = ShadowDialog.getLatestDialog()
        if (d != null && d.isShowing) d.onBackPressed() else (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
    }

    private fun screen() {
        out.println("──────── 屏幕 ────────")
        var field = 0
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes(false).forEach { n ->
            val edit = n.config.getOrNull(SemanticsProperties.EditableText)
            if (edit != null) out.println("[${++field}] ${edit.text}")
            else n.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) out.println(it.text) }
        }
        if (pendingConsent() != null) out.println("(系统询问是否允许建立 VPN：consent yes|no)")
    }

    // Saves each window (the activity, then any dialog) as PNG: FILE, FILE-2, ...
    private fun shot(file: String) {
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(false).indices.forEach { i ->
            val f = File(if (i == 0) file else file.removeSuffix(".png") + "-${i + 1}.png")
            f.absoluteFile.parentFile.mkdirs()
            f.outputStream().use { rule.onAllNodes(isRoot())[i].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            out.println("已保存 ${f.path}")
        }
    }
}

fun main() {
    val r = JUnitCore().run(Launch::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}
