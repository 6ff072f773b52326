/*
 * Runs the device-wide VPN. A start intent brings up a TUN interface that takes all IPv4 traffic
 * and launches the Xray core with the given config. It also persists the state and broadcasts it.
 * Every blocking step runs on the single worker thread, so start, stop and line checks never
 * overlap and can share the fields without locks. When more than one way is known, a timer probes
 * the current way. If that way fails, the proxy outbound is swapped for the next reachable way and
 * the core is restarted.
 */
package cc.hk2026.glasswing.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import cc.hk2026.glasswing.R
import cc.hk2026.glasswing.core.Way
import cc.hk2026.glasswing.core.WayTest
import cc.hk2026.glasswing.core.Ways
import cc.hk2026.glasswing.core.Xray
import cc.hk2026.glasswing.core.bool
import cc.hk2026.glasswing.core.int
import cc.hk2026.glasswing.core.obj
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.core.str
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * VPN 服务：建立 TUN、用 AppState 给的配置运行 Xray 核心；当前入口不通时按 ways 换到下一条可用入口。
 * 状态经应用内广播 VPN_STATE 回报，并记下来供 [readState] 读取。
 */
class GlassVpnService : VpnService() {
    // 阻塞的活（建 TUN、起核心、拨测）都在这一条线程上做，彼此不会交错
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var tun: ParcelFileDescriptor? = null
    /**
     * config is set only after the core has started and is cleared in close. checkLine treats a
     * null config as "not connected".
     */
    private var config: String? = null
    /** 换线用的入口：key → (入口, 该入口的 outbound)，首个为首选 */
    private var ways: List<Pair<Way, JsonObject>> = emptyList()
    /**
     * This is the key of the way in use. If it no longer matches any way, checkLine falls back to
     * the first one.
     */
    private var current: String? = null
    /**
     * The handle of the periodic check. close cancels it, so a stopped service schedules no
     * further checks.
     */
    private var rescue: ScheduledFuture<*>? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Going foreground happens right away on the calling thread, before the slow work
                // is queued on the worker.
                startForeground(NOTE_ID, note("正在连接…"))
                report("connecting")
                val cfg = intent.getStringExtra("config").orEmpty()
                val payload = intent.getStringExtra("ways").orEmpty()
                worker.execute { start(cfg, payload) }
            }
            ACTION_STOP -> worker.execute { stop() }
            ACTION_CHECK_LINE -> worker.execute { checkLine() }
        }
        // With START_NOT_STICKY, a killed process is not restarted with a null intent; only a new
        // start command brings the service back.
        return START_NOT_STICKY
    }

    /** 系统收回 VPN 授权（例如另一个 VPN 启动）时同样断开。 */
    override fun onRevoke() { worker.execute { stop() } }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun start(cfg: String, payload: String) {
        try {
            // Closing first means a repeated START tears down any previous core, tunnel and timer
            // before building new ones.
            close()
            ways = parseWays(payload)
            current = ways.firstOrNull()?.first?.key
            // Builds a /30 interface with a default route and a DNS server inside the tunnel.
            // establish returns null when VPN consent is no longer held; that becomes an error
            // handled by the catch below.
            tun = Builder()
                .setSession("Glasswing")
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("172.19.0.2")          // TUN 内的 DNS，由核心接管
                .establish() ?: error("VPN 授权已失效，请重新连接")
            Xray.run(cfg)
            config = cfg
            val since = System.currentTimeMillis()
            // Persisting before broadcasting means readState already returns the new state when a
            // listener reacts to the broadcast.
            record("connected", since)
            report("connected")
            nm().notify(NOTE_ID, note("已连接"))
            // 连接期间定时检查当前入口，不通就自动换线
            if (ways.size > 1) rescue = worker.scheduleWithFixedDelay({ checkLine() }, CHECK_S, CHECK_S, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Any failure, whether missing consent or a core error, ends the same way. Whatever
            // was built is torn down, the service stops and is recorded as disconnected, and the
            // message is broadcast as the error.
            close()
            record("disconnected", null)
            report("disconnected", e.message ?: "连接失败")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stop() {
        close()
        record("disconnected", null)
        report("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun close() {
        // Because close and checkLine both run on the worker, a check can never be mid-flight
        // while this cancels it.
        rescue?.cancel(false); rescue = null
        Xray.stop()
        config = null
        // An error while closing the descriptor does not interrupt the cleanup, and tun is cleared
        // either way.
        runCatching { tun?.close() }
        tun = null
    }

    /** 拨测当前入口；不通时换到下一条测得通的入口，重启核心并广播 "lines"。 */
    private fun checkLine() {
        val cfg = config ?: return
        if (ways.size < 2) return
        val list = ways.map { it.first }
        // If current names no known way, the first (preferred) way is tested instead.
        val cur = list.firstOrNull { it.key == current } ?: list.first()
        val tests = mutableMapOf<String, WayTest>()
        // Each probe's socket goes through protect, which keeps the test traffic out of the tunnel
        // so it measures the way directly.
        tests[cur.key] = Ways.test(cur.host, cur.port) { protect(it) }
        // A non-null ms means the current way answered, so nothing changes and no other way is
        // probed.
        if (tests[cur.key]?.ms != null) return
        for (w in list) if (w.key != cur.key) tests[w.key] = Ways.test(w.host, w.port) { protect(it) }
        // If Ways.next finds no candidate, the core stays on the failing way until the next
        // scheduled check.
        val next = Ways.next(list, tests, cur.key) ?: return
        val outbound = ways.first { it.first.key == next.key }.second
        // Only the proxy outbound is rewritten. The routing and every other outbound stay as they
        // were.
        val switched = withProxy(cfg, outbound)
        try {
            Xray.stop()
            Xray.run(switched)
        } catch (e: Exception) {
            // 新入口起不来：核心已停，按断开处理
            stop()
            return
        }
        // config and current change only after the new core is running, so later checks compare
        // against the way actually in use.
        config = switched
        current = next.key
        // "lines" signals a change of way, not a change of connection state.
        report("lines")
    }

    private fun note(text: String): Notification {
        nm().createNotificationChannel(NotificationChannel(CHANNEL, "VPN 连接", NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_gate)
            .setContentTitle("Glasswing")
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    private fun nm() = getSystemService(NotificationManager::class.java)!!

    private fun report(state: String, error: String? = null) {
        // setPackage limits delivery to this app's own receivers.
        val i = Intent(ACTION_STATE).setPackage(packageName).putExtra("state", state)
        error?.let { i.putExtra("error", it) }
        sendBroadcast(i)
    }

    /**
     * A since of 0 stands for "no connection time". readState maps it back to null.
     */
    private fun record(state: String, since: Long?) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("vpn.state", state).putLong("vpn.since", since ?: 0L).apply()
    }

    companion object {
        const val ACTION_START = "cc.hk2026.glasswing.START"
        const val ACTION_STOP = "cc.hk2026.glasswing.STOP"
        const val ACTION_CHECK_LINE = "cc.hk2026.glasswing.CHECK_LINE"
        const val ACTION_STATE = "cc.hk2026.glasswing.VPN_STATE"
        private const val PREFS = "glasswing"
        private const val CHANNEL = "vpn"
        private const val NOTE_ID = 1
        private const val CHECK_S = 30L

        /** 服务记下的状态与连通时刻（毫秒）；从未连接过时为 (null, null)。 */
        fun readState(ctx: Context): Pair<String?, Long?> {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return p.getString("vpn.state", null) to p.getLong("vpn.since", 0L).takeIf { it > 0 }
        }

        /** AppState.waysPayload 的 JSON：[{key, rank, primary, outbound}]，key 为 "host:port"。 */
        internal fun parseWays(payload: String): List<Pair<Way, JsonObject>> {
            if (payload.isBlank()) return emptyList()
            // A payload that fails to parse or is not a JSON array yields no ways rather than an
            // error.
            val arr = runCatching { Json.parseToJsonElement(payload) as? JsonArray }.getOrNull() ?: return emptyList()
            return arr.objects().mapNotNull { o ->
                val key = o.str("key") ?: return@mapNotNull null
                // The port is whatever follows the last colon and the host is everything before
                // it, so "example:443" gives host "example" and port 443. Entries without a
                // numeric port or an outbound object are dropped.
                val port = key.substringAfterLast(':').toIntOrNull() ?: return@mapNotNull null
                val outbound = o.obj("outbound") ?: return@mapNotNull null
                // A missing rank becomes 9, and primary is true only when the field is literally
                // true. The three string fields of Way are left empty.
                Way(key.substringBeforeLast(':'), port, "", "", "", o.int("rank") ?: 9, o.bool("primary") == true) to outbound
            }
        }

        /** 把配置里 tag 为 proxy 的 outbound 换成 [outbound]。 */
        internal fun withProxy(config: String, outbound: JsonObject): String {
            val cfg = Json.parseToJsonElement(config) as JsonObject
            val outs = cfg["outbounds"]?.objects().orEmpty().map {
                // The proxy tag overrides any tag the new outbound carries, so rules that target
                // proxy still match it.
                if (it.str("tag") == "proxy") JsonObject(outbound + ("tag" to JsonPrimitive("proxy"))) else it
            }
            // Other top-level keys are kept. A config with no outbounds comes back with an empty
            // outbounds array.
            return JsonObject(cfg + ("outbounds" to JsonArray(outs))).toString()
        }
    }
}
