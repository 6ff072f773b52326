/*
 * Robolectric tests that drive the real AppState against a local stub API server. They cover
 * sign-in and registration, the consent and START/STOP handshake with GlassVpnService, route mode
 * changes, auto-connect, selection and logout, way probing, relay failure reports and the offline
 * cache. Each test gets a server started in up and stopped in down. AppState's coroutines resume
 * on the main looper, so Vm's helpers spin that looper until a condition holds rather than
 * blocking it. Service hand-offs are checked by taking the intents AppState started from the
 * shadow application and feeding them to a Robolectric-built service.
 */
package cc.hk2026.glasswing

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import cc.hk2026.glasswing.Vm.app
import cc.hk2026.glasswing.Vm.call
import cc.hk2026.glasswing.Vm.connectWithConsent
import cc.hk2026.glasswing.Vm.signedIn
import cc.hk2026.glasswing.Vm.until
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.ui.AppState
import cc.hk2026.glasswing.ui.VpnState
import cc.hk2026.glasswing.vpn.GlassVpnService
import java.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import stubs.server.StubServer

/** Drives AppState the way the running app does: its coroutines resume on the main looper. */
internal object Vm {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * In Robolectric's paused looper mode, the main looper runs only the tasks that are due, and
     * only when idled.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the stub API server and points Api at it; demo gets a plan, from the test alone. */
    fun server(): StubServer = StubServer.start().also {
        System.setProperty("glasswing.api", it.base)
        it.state.run { extend(accounts.first { a -> a.email == "demo@glasswing.test" }, 2, months = 11) }
    }

    /** Runs the main looper (where AppState's coroutines resume) until [cond] holds. */
    fun until(what: String, cond: () -> Boolean) {
        // The 20-second deadline turns a stuck condition into a failure that names what was
        // awaited, instead of a hung test.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Sleeping 10 ms between idles gives work on other threads time to progress, such as
            // the stub server and the service worker.
            idle(); Thread.sleep(10)
        }
    }

    /** Calls a suspend member on the view model's own scope, as the screens do, and waits for it. */
    fun <T> AppState.call(block: suspend AppState.() -> T): T {
        // The block runs on the view model's main-thread scope, so it advances only while until
        // idles the looper.
        val d = viewModelScope.async { block() }
        until("the call") { d.isCompleted }
        // The deferred is already complete at this point, so runBlocking only unwraps its result
        // or rethrows the block's exception.
        return runBlocking { d.await() }
    }

    fun signedIn(): AppState {
        val s = AppState(app)
        until("remote config") { s.remote != null }
        assertTrue(s.call { login("demo@glasswing.test", "demo12345") })
        return s
    }

    /** connect → the system's consent dialog answered "allow" → the START intent AppState sent. */
    fun AppState.connectWithConsent(): Intent {
        connect()
        assertNotNull("VpnService.prepare asks for consent", needsVpnConsent)
        onVpnConsent(true)
        // nextStartedService removes the intent from the shadow's queue, so later checks see only
        // newer starts.
        return shadowOf(app).nextStartedService.also { assertEquals(GlassVpnService.ACTION_START, it.action) }
    }
}

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private lateinit var server: StubServer

    @Before fun up() {
        server = Vm.server()
    }

    @After fun down() = server.stop()

    @Test fun loginAndRegisterFillAccountPlansNoticesAndLines() {
        val s = AppState(app)
        until("remote config") { s.remote != null }
        // A wrong password returns false, sets the toast and leaves the app signed out.
        assertFalse(s.call { login("demo@glasswing.test", "wrong-password") })
        assertEquals("邮箱或密码错误", s.toast)
        assertFalse(s.loggedIn)

        assertTrue(s.call { login("demo@glasswing.test", "demo12345") })
        assertEquals("demo@glasswing.test", s.user?.email)
        assertTrue(s.subscribe!!.hasPlan)
        assertTrue(s.plans.isNotEmpty())
        assertTrue(s.notices.isNotEmpty())
        // every line of the plan, parsed from the subscription, with its tags and both ways
        assertEquals(5, s.nodes.size)
        val hk = s.nodes.first { it.id == "HK 香港|1" }
        assertEquals("hk" to "香港", hk.cc to hk.name)
        assertEquals(listOf("高速", "IEPL"), hk.tags)
        val line = server.state.lines.first { it.name == "HK 香港" }
        // The node keeps one way per port of the line, in the server's port order.
        assertEquals(line.ports.map { "127.0.0.1:$it" }, hk.ways.map { it.key })
        // Every latency is already filled when login returns.
        assertTrue(s.nodes.all { it.latency != null })

        // register: the emailed code, no invite code (null reaches the request as "left out")
        s.logout()
        assertTrue(s.call { sendCode("fresh@glasswing.test") })
        // The stub server keeps sent codes in a mailbox, so the test reads the code back from
        // there.
        val code = server.state.mailbox.getValue("fresh@glasswing.test")
        assertTrue(s.call { register("fresh@glasswing.test", "fresh12345", code, null) })
        assertEquals("fresh@glasswing.test", s.user?.email)
        assertFalse(s.call { register("fresh2@glasswing.test", "fresh12345", "000000", null) })
        assertEquals("邮箱验证码有误", s.toast)
    }

    @Test fun connectThroughConsentReachesConnectedAndDisconnects() {
        val s = signedIn()
        s.connect()
        assertNotNull(s.needsVpnConsent)
        // Refusing consent shows a toast, starts no service and leaves the state Disconnected.
        s.onVpnConsent(false)
        assertEquals("需要允许建立 VPN 连接才能使用", s.toast)
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(VpnState.Disconnected, s.vpn)

        val start = s.connectWithConsent()
        assertEquals(VpnState.Connecting, s.vpn)
        // The START config must contain the proxy outbound that GlassVpnService swaps when it
        // changes ways.
        assertTrue(start.getStringExtra("config")!!.contains("\"proxy\""))
        // The service's start runs on its worker thread, so the state is awaited through the
        // broadcast that AppState receives.
        val svc = Robolectric.buildService(GlassVpnService::class.java, start).create().startCommand(0, 1)
        until("connected") { s.vpn == VpnState.Connected }
        assertNotNull(s.connectedSince)
        assertNotNull(shadowOf(svc.get()).lastForegroundNotification)
        // a view model made later (the app reopened) finds the running tunnel
        assertEquals(VpnState.Connected, AppState(app).vpn)

        s.disconnect()
        val stop = shadowOf(app).nextStartedService
        assertEquals(GlassVpnService.ACTION_STOP, stop.action)
        // The same service instance receives STOP with a new startId, as the system would deliver
        // it.
        svc.withIntent(stop).startCommand(0, 2)
        until("disconnected") { s.vpn == VpnState.Disconnected }
        assertNull(s.connectedSince)
        // Checking readState proves the disconnect was persisted as well as broadcast.
        assertEquals("disconnected", GlassVpnService.readState(app).first)
    }

    @Test fun changeModeReconnectsWithTheNewRouting() {
        val s = signedIn()
        val start = s.connectWithConsent()
        assertTrue(start.getStringExtra("config")!!.contains("geosite:cn"))
        val svc = Robolectric.buildService(GlassVpnService::class.java, start).create().startCommand(0, 1)
        until("connected") { s.vpn == VpnState.Connected }

        s.changeMode(RouteMode.Global)
        // Advancing the clock by 800 ms lets the delayed work queued by changeMode run and send
        // STOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val stop = shadowOf(app).nextStartedService
        assertEquals(GlassVpnService.ACTION_STOP, stop.action)
        svc.withIntent(stop).startCommand(0, 2)
        until("disconnected") { s.vpn == VpnState.Disconnected }
        assertNotNull("the reconnect asks for consent again", s.needsVpnConsent)
        s.onVpnConsent(true)
        val again = shadowOf(app).nextStartedService
        assertFalse(again.getStringExtra("config")!!.contains("geosite:cn"))
        // A fresh AppState reads Global, so the new mode was persisted.
        assertEquals(RouteMode.Global, AppState(app).routeMode)
    }

    // 启动时自动连接 on: the reopened app, signed in, its lines loaded, consent given before, connects by itself.
    @Test fun autoConnectStartsTheTunnelWhenTheAppReopens() {
        signedIn().setAuto(true)
        // A null prepare result means consent is already held, so connect needs no dialog.
        ShadowVpnService.setPrepareResult(null) // the system remembers the consent
        val s = AppState(app)
        // peek leaves the intent queued so that the next line can take it and check it.
        until("auto-connect") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(GlassVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
        assertEquals(VpnState.Connecting, s.vpn)
    }

    @Test fun selectPersistsAndLogoutClears() {
        val s = signedIn()
        val jp = s.nodes.first { it.cc == "jp" }
        s.select(jp.id)
        assertEquals("已切换到 东京", s.toast)
        assertEquals(jp.id, s.active?.id)
        assertFalse(s.smartSelection)
        // The hand-picked node is persisted and turns smart selection off.
        assertEquals(jp.id, AppState(app).selectedNodeId)

        s.logout()
        assertFalse(s.loggedIn)
        assertNull(s.user)
        assertNull(s.subscribe)
        assertTrue(s.nodes.isEmpty() && s.plans.isEmpty() && s.notices.isEmpty())
        // Logout also sends STOP to the service.
        assertEquals(GlassVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        val reopened = AppState(app)
        assertFalse(reopened.loggedIn)
        assertNull(reopened.user)
    }

    @Test fun pingAllMeasuresEveryWayAndRoutesAroundADeadOne() {
        val s = signedIn()
        val line = server.state.lines.first { it.name == "HK 香港" }
        val (primary, backup) = line.ports.map { "127.0.0.1:$it" }
        assertEquals(primary, s.nodes.first { it.id == "HK 香港|1" }.via)
        // Closing the first socket makes the primary way unreachable while the backup stays up.
        line.sockets[0].close()

        s.call { pingAll() }
        val hk = s.nodes.first { it.id == "HK 香港|1" }
        // pingAll reroutes the node through the backup way, measures it there and does not mark it
        // failed.
        assertEquals(backup, hk.via)
        assertNotNull(hk.relayMs)
        assertNotNull("pinged through the backup way", hk.latency)
        assertFalse(hk.failed)
        // wayTests keeps one result per way key, and the dead way's ms is null.
        assertEquals(null, s.wayTests.getValue(primary).ms)
        assertNotNull(s.wayTests.getValue(backup).ms)
    }

    @Test fun checkRelaysReportsAndStartsTheRescueWhenEveryHostFails() {
        // the phone's own network is up (outside the VPN)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val s = signedIn()
        assertTrue("healthy lines send no report", server.state.relayReports.isEmpty())
        assertFalse(s.relayDown)

        // Every line's sockets are closed, and all ways share one host, so the single report lists
        // that host exactly once.
        server.state.lines.forEach { l -> l.sockets.forEach { it.close() } }
        s.call { pingAll() }
        until("relay report") { server.state.relayReports.isNotEmpty() }
        val report = server.state.relayReports.single()
        assertEquals(listOf("127.0.0.1"), report.fail)
        assertTrue(report.ok.isEmpty())
        assertTrue(s.relayDown)

        // connecting now waits for the rescue instead of starting the VPN
        s.connect()
        assertNull(s.needsVpnConsent)
        assertEquals("线路暂时连不上，正在自动切换备用线路，恢复后会自动连接", s.toast)
        // the rescue loop refreshes the lines every 45 s
        val before = s.nodesUpdatedAt
        // The looper clock moves 45 seconds ahead so the delayed refresh becomes due; until then
        // waits for the network work that refresh starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        until("rescue refresh") { s.nodesUpdatedAt != before }
    }

    @Test fun loadCacheShowsCachedDataOfflineWhenTheApiIsDown() {
        val first = signedIn()
        val ids = first.nodes.map { it.id }
        server.stop()

        val s = AppState(app)
        // Login state, user and nodes are already available from the cache right after
        // construction, before any network result arrives.
        assertTrue(s.loggedIn)
        assertEquals("demo@glasswing.test", s.user?.email)
        assertEquals(ids, s.nodes.map { it.id })
        assertTrue(s.nodes.all { it.ways.size == 2 })
        // offline becomes true after the failed refresh, and the cached nodes survive it
        // unchanged.
        until("offline") { s.offline }
        assertEquals(ids, s.nodes.map { it.id })
        // A new server is started so that down has one to stop.
        server = StubServer.start()
    }
}
