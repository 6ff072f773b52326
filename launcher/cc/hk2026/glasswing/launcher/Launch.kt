// The start: does the Android host's part and nothing more. Starts the stub API server
// (stubs/server), points Api at it, runs MainActivity under Robolectric with native graphics,
// answers the VPN consent as the system dialog would (and remembers a yes), prints the other
// activities the app opens and starts the services the app asks for, on a phone-sized screen.
// Commands come from stdin, one per line; after each the texts on screen are printed.
//   tap TEXT | type N TEXT | consent yes|no | wait SECONDS | back | pull | restart
//   | down api|lines | up | shot FILE.png | quit
// With no input it prints the first screen, saves target/run/screen.png and exits.
package cc.hk2026.glasswing.launcher

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp")
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: Activity
    private lateinit var server: StubServer
    // The VPN consent request waiting for an answer.
    private var consentReq: ShadowActivity.IntentForResult? = null
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test fun run() {
        server = StubServer.start()
        System.setProperty("glasswing.api", server.base)
        // The intent VpnService.prepare gives until consent is given: the system's consent dialog.
        ShadowVpnService.setPrepareResult(Intent().setClassName(VPN_DIALOGS, "$VPN_DIALOGS.ConfirmDialog"))
        // The phone's own network (outside the VPN) reaches the internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        start()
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
                    "type" -> rule.onAllNodes(hasSetTextAction())[arg.substringBefore(' ').toInt() - 1].performTextReplacement(arg.substringAfter(' ', ""))
                    "consent" -> consent(arg == "yes")
                    "wait" -> settle(arg.toDouble())
                    "back" -> back()
                    "pull" -> rule.onAllNodes(isRoot())[0].performTouchInput { swipeDown() }
                    "restart" -> start()
                    "down" -> when (arg) {
                        "api" -> server.down = true
                        "lines" -> synchronized(server.state) { server.state.close() }
                        else -> out.println("? down api|lines")
                    }
                    "up" -> { server.down = false; synchronized(server.state) { server.state.lines.forEach { it.reopen() } } }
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

    // Opens MainActivity, closing the running one first (a restart: same process, prefs and services kept).
    private fun start() {
        if (::scenario.isInitialized) scenario.close()
        consentReq = null
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        settle(3.0)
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

    // A yes is remembered by the system: VpnService.prepare gives null from then on.
    private fun consent(yes: Boolean) {
        started()
        val req = consentReq ?: return out.println("! 没有待答复的 VPN 授权请求")
        consentReq = null
        if (yes) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(req.intent, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    // Takes the activities the app started: the VPN consent request waits for `consent`, the
    // notification permission request Root makes at start (its result is not used) is set aside,
    // any other (a link, a share sheet: its inner intent) is printed as one line.
    private fun started() {
        while (true) {
            val r = shadowOf(activity).nextStartedActivityForResult ?: break
            val i = r.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: r.intent
            when {
                r.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {}
                r.intent.component?.packageName == VPN_DIALOGS -> consentReq = r
                else -> out.println("(打开 ${i.action} ${(i.dataString ?: i.getStringExtra(Intent.EXTRA_TEXT)).orEmpty().replace('\n', ' ')})")
            }
        }
    }

    private fun tap(text: String) {
        val exact = rule.onAllNodesWithText(text)
        val n = exact.fetchSemanticsNodes(false).size
        // The last match is the one drawn on top (a dialog's button, the tab bar).
        val node = if (n > 0) exact[n - 1] else rule.onAllNodesWithText(text, substring = true)[0]
        // The node or the nearest ancestor with a click action takes the tap; a disabled one, or
        // none, does nothing, as under a finger.
        val n0 = node.fetchSemanticsNode()
        val target = generateSequence(n0) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
        if (target == null || SemanticsProperties.Disabled in target.config) return out.println("(「$text」不可点${if (target == null) "" else "：已停用"})")
        // A node with its own click action gets it (as accessibility would, e.g. the slider); others a touch.
        if (target.id == n0.id) node.performSemanticsAction(SemanticsActions.OnClick) else node.performClick()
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
        started()
        if (consentReq != null) out.println("(系统询问是否允许建立 VPN：consent yes|no)")
    }

    // Saves each window as PNG: the activity to FILE, then each dialog shown (its decor view
    // drawn) to FILE-2, ...
    private fun shot(file: String) {
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { d ->
            d.window!!.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }
        }
        (listOf(rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()) + dialogs).forEachIndexed { i, bmp ->
            val f = File(if (i == 0) file else file.removeSuffix(".png") + "-${i + 1}.png")
            f.absoluteFile.parentFile.mkdirs()
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            out.println("已保存 ${f.path}")
        }
    }
}

private const val VPN_DIALOGS = "com.android.vpndialogs"

fun main() {
    val r = JUnitCore().run(Launch::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}
