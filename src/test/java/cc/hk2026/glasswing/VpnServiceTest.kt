/*
 * Runs the VPN service under Robolectric against a stub server and checks both the state
 * broadcasts it sends and the app state those broadcasts drive. Setup starts a fresh stub server
 * and registers a receiver that appends each broadcast's "state" extra in arrival order, so each
 * test can compare the whole sequence. One test connects, kills the running way's socket, and
 * expects CHECK_LINE to move to a backup, broadcast "lines" and make the app reload its nodes,
 * before STOP disconnects. The other starts with a config the core refuses and expects it to end
 * disconnected with a toast.
 */
package cc.hk2026.glasswing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import cc.hk2026.glasswing.Vm.app
import cc.hk2026.glasswing.Vm.connectWithConsent
import cc.hk2026.glasswing.Vm.signedIn
import cc.hk2026.glasswing.Vm.until
import cc.hk2026.glasswing.ui.AppState
import cc.hk2026.glasswing.ui.VpnState
import cc.hk2026.glasswing.vpn.GlassVpnService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private lateinit var server: StubServer
    /**
     * Filled by the receiver in arrival order, and tests compare the whole list, so one extra or
     * missing broadcast fails them. A broadcast with no "state" extra is recorded as an empty
     * string.
     */
    private val states = mutableListOf<String>()

    @Before fun up() {
        server = Vm.server()
        // The receiver is not exported, so it only takes broadcasts sent from inside the app.
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { states += i.getStringExtra("state").orEmpty() }
        }, IntentFilter(GlassVpnService.ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    @After fun down() = server.stop()

    /**
     * Builds an explicit intent for the service, so a command reaches it directly whatever the
     * action.
     */
    private fun intent(action: String) = Intent(app, GlassVpnService::class.java).setAction(action)

    @Test fun checkLineSwitchesToTheNextHealthyWayAndTheAppReloadsItsLines() {
        val s = signedIn()
        val start = s.connectWithConsent()
        // The "ways" extra is a JSON array of objects whose "key" is a host:port string.
        val keys = Json.parseToJsonElement(start.getStringExtra("ways")!!).jsonArray.map { it.jsonObject["key"]!!.jsonPrimitive.content }
        // Finds the stub line whose first port forms the first key, which is the way the core is
        // expected to run first.
        val line = server.state.lines.first { l -> "127.0.0.1:${l.ports[0]}" == keys[0] }
        assertEquals(line.ports.map { "127.0.0.1:$it" }, keys)
        // Start id 1; later commands reuse this same service instance through withIntent with ids
        // 2, 3 and 4.
        val svc = Robolectric.buildService(GlassVpnService::class.java, start).create().startCommand(0, 1)
        until("connected") { s.vpn == VpnState.Connected }

        // the running way dies: CHECK_LINE moves the core to the backup and tells the app
        line.sockets[0].close()
        // Taken before the check, so the wait below can tell when a reload has happened.
        val before = s.nodesUpdatedAt
        svc.withIntent(intent(GlassVpnService.ACTION_CHECK_LINE)).startCommand(0, 2)
        until("lines broadcast") { "lines" in states }
        until("lines reloaded") { s.nodesUpdatedAt != before }
        assertEquals(VpnState.Connected, s.vpn)

        // the backup now runs and is healthy: a second check keeps it (no second switch)
        svc.withIntent(intent(GlassVpnService.ACTION_CHECK_LINE)).startCommand(0, 3)
        svc.withIntent(intent(GlassVpnService.ACTION_STOP)).startCommand(0, 4)
        until("disconnected") { "disconnected" in states }
        // A single "lines" entry shows that the second check made no further switch.
        assertEquals(listOf("connecting", "connected", "lines", "disconnected"), states)
        assertEquals(VpnState.Disconnected, s.vpn)
    }

    @Test fun aConfigTheCoreRefusesEndsDisconnectedWithItsReason() {
        val s = AppState(app)
        // A config with an empty outbounds array, which the core refuses.
        val start = intent(GlassVpnService.ACTION_START).putExtra("config", "{\"outbounds\":[]}")
        Robolectric.buildService(GlassVpnService::class.java, start).create().startCommand(0, 1)
        until("disconnected") { "disconnected" in states }
        // There is no "connected" between the two states, so the failure comes before the service
        // ever reports a connection.
        assertEquals(listOf("connecting", "disconnected"), states)
        until("the reason shown") { s.toast != null }
        assertNotNull(s.toast)
        assertEquals(VpnState.Disconnected, s.vpn)
        // The stored state also reads back as disconnected, with an empty second value.
        assertEquals("disconnected" to null, GlassVpnService.readState(app))
    }
}
