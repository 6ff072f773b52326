// Stands in for the provider's API server: its in-memory state (accounts, sessions, orders,
// tickets, lines with real loopback listeners) seeded from stubs/server/seed.json. Public and
// mutable so tests can reach in (e.g. mark an order paid); outside tests only a zero-total order
// is opened, at checkout, and nothing else is marked paid.
package stubs.server

import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Holds the whole server state in memory, built once from the seed object. The init block turns
 * each seeded account into an Account with its traffic rows, orders and tickets, and later calls
 * and tests change the public lists directly. Relative seed dates such as days_ago and
 * expires_in_days become epoch seconds against the clock at construction. In this file, plan time
 * is only ever set through extend, which settle, giftDays and doCheckin share, so planId,
 * expiredAt and transferEnable change together. Settings and config objects are read afresh on
 * each call, so a test that replaces one takes effect at once.
 */
class Account(
    val id: Int, var email: String, var password: String,
    var balance: Int = 0, var planId: Int? = null, var expiredAt: Long = 0, var transferEnable: Long = 0,
    var inviteCode: String = rnd(8), var invitedBy: Int? = null, var agent: Boolean = false,
    val createdAt: Long = now(), val uuid: String = UUID.randomUUID().toString(), val subToken: String = rnd(24),
    val traffic: MutableList<Traffic> = mutableListOf(),
    var resiCountry: String? = null, var resiPrefer: String? = null,
    val checkinDays: MutableSet<String> = mutableSetOf(),
)

data class Traffic(var u: Long, var d: Long, val recordAt: Long)

class Session(val id: Int, val userId: Int, val secret: String = rnd(40)) {
    var name: String? = null; var os: String? = null; var appVersion: String? = null; var deviceId: String? = null
    var lastUsedAt: Long = now()
    val token get() = "$id|$secret"
}

/** status: 0 unpaid, 1 opening, 2 cancelled, 3 done, 4 credited. */
data class Order(
    val tradeNo: String, val userId: Int, val planId: Int, val period: String, var total: Int, var status: Int,
    val createdAt: Long = now(), val coupon: String? = null, val balanceUsed: Int = 0, var applied: Boolean = false,
)

data class TicketMessage(val id: Int, val isMe: Boolean, val message: String, val createdAt: Long = now())

data class Ticket(
    val id: Int, val userId: Int, val subject: String, val level: Int, var status: Int = 0, var replyStatus: Int = 0,
    var updatedAt: Long = now(), val messages: MutableList<TicketMessage> = mutableListOf(),
)

data class Coupon(val code: String, val type: String, val value: Int, val planIds: List<Int>?)
data class GiftCard(val code: String, val balance: Int, val planId: Int?, val days: Int, var usedBy: Int? = null)
data class RelayReport(val userId: Int, val deviceId: String?, val ok: List<String>, val fail: List<String>, val at: Long = now())

/** A line: the share link's port is sockets[0] (primary way), sockets[1] the backup; each accepts and closes. */
class Line(val name: String, val tags: List<String>, val plans: List<Int>?, val sni: String) {
    val pbk: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { rng.nextBytes(it) })
    val sid: String = rnd(8, "0123456789abcdef")
    var sockets = List(2) { listen() }; private set
    val ports get() = sockets.map { it.localPort }
    /** Listens again, on the same ports, where a listener was closed. */
    fun reopen() { sockets = sockets.map { if (it.isClosed) listen(it.localPort) else it } }
    fun ways() = sockets.mapIndexed { i, s ->
        j("host" to "127.0.0.1", "port" to s.localPort, "pbk" to pbk, "sid" to sid, "sni" to sni, "rank" to i, "primary" to (i == 0))
    }
}

class StubState(seed: JsonObject, val base: String, val subBase: String) {
    val config: MutableMap<String, JsonElement> = LinkedHashMap(seed.o("config"))
    /** redpacket, invite_gift, checkin, residential, comm: each a JsonObject, replaceable by tests. */
    val settings: MutableMap<String, JsonElement> = LinkedHashMap(seed.o("settings"))
    val plans = seed.a("plans").toMutableList()
    val methods = seed.a("payment_methods").toMutableList()
    val notices = seed.a("notices").map { JsonObject(it - "days_ago" + ("created_at" to js(now() - (it.l("days_ago") ?: 0) * DAY))) }.toMutableList()
    val articles = seed.a("articles").toMutableList()
    val coupons = seed.a("coupons").map { Coupon(it.s("code")!!, it.s("type")!!, it.i("value")!!, (it["plan_ids"] as? JsonArray)?.map { p -> p.toString().toInt() }) }.toMutableList()
    val giftCards = seed.a("gift_cards").map { GiftCard(it.s("code")!!, it.i("balance") ?: 0, it.i("plan_id"), it.i("days") ?: 0) }.toMutableList()
    val lines = seed.a("lines").map { Line(it.s("name")!!, strs(it["tags"]), (it["plans"] as? JsonArray)?.map { p -> p.toString().toInt() }, it.s("sni")!!) }
    val accounts = mutableListOf<Account>()
    val sessions = mutableListOf<Session>()
    val orders = mutableListOf<Order>()
    val tickets = mutableListOf<Ticket>()
    /** email → the last code sent there (the stand-in for mail). */
    val mailbox = mutableMapOf<String, String>()
    val relayReports = mutableListOf<RelayReport>()
    /** When set, app/route answers this instead of the computed notice. */
    var routeMessage: String? = null
    private var seq = 1000

    fun nextId() = ++seq

    init {
        for (s in seed.a("accounts")) {
            val a = Account(nextId(), s.s("email")!!, s.s("password")!!, s.i("balance") ?: 0, agent = s.b("agent"),
                createdAt = now() - (s.l("created_days_ago") ?: 0) * DAY, resiCountry = s.s("resi_country"))
            s.s("invite_code")?.let { a.inviteCode = it }
            s.i("plan_id")?.let { extend(a, it, seconds = (s.l("expires_in_days") ?: 30) * DAY) }
            val t = s["traffic_mb"] as? JsonArray ?: JsonArray(emptyList())
            t.forEachIndexed { k, ud ->
                val (u, d) = (ud as JsonArray).map { it.toString().toLong() * MB }
                a.traffic += Traffic(u, d, dayStart(LocalDate.now().minusDays(t.size - 1L - k)))
            }
            for (o in s.a("orders")) {
                val pid = o.i("plan_id")!!; val per = o.s("period")!!
                orders += Order(tradeNo(), a.id, pid, per, plan(pid)?.i(per) ?: 0, o.i("status")!!,
                    now() - (o.l("days_ago") ?: 0) * DAY, applied = true)
            }
            for (t in s.a("tickets")) {
                val msgs = (t["messages"] as JsonArray).map { m -> m as JsonArray; TicketMessage(nextId(), (m[0] as JsonPrimitive).content == "true", (m[1] as JsonPrimitive).content, now() - DAY) }
                tickets += Ticket(nextId(), a.id, t.s("subject")!!, t.i("level") ?: 0, t.i("status") ?: 0,
                    if (msgs.last().isMe) 0 else 1, now() - DAY, msgs.toMutableList())
            }
            accounts += a
        }
    }

    fun plan(id: Int?) = plans.firstOrNull { it.i("id") == id }
    fun active(a: Account) = a.planId != null && (a.expiredAt <= 0 || a.expiredAt > now())
    /** Active on a plan other than the check-in trial. */
    fun paidActive(a: Account) = active(a) && a.planId != settings.o("checkin").i("plan_id")
    fun linesOf(a: Account) = if (!active(a)) emptyList() else lines.filter { it.plans == null || a.planId in it.plans }

    fun newAccount(email: String, password: String) = Account(nextId(), email, password).also { accounts += it }
    fun login(a: Account) = Session(nextId(), a.id).also { sessions += it }
        .let { j("token" to a.subToken, "auth_data" to it.token, "is_admin" to false) }

    /** Puts [a] on [planId], adding the time to what is left when it is the same plan. */
    fun extend(a: Account, planId: Int, months: Long = 0, seconds: Long = 0) {
        val start = if (a.planId == planId && active(a) && a.expiredAt > 0) a.expiredAt else now()
        a.expiredAt = LocalDateTime.ofEpochSecond(start, 0, ZoneOffset.UTC).plusMonths(months).plusSeconds(seconds).toEpochSecond(ZoneOffset.UTC)
        a.planId = planId
        a.transferEnable = (plan(planId)?.l("transfer_enable") ?: 0) * GB
    }

    /** Gift days: on the current paid plan while it runs, else on the invite gift's plan. */
    fun giftDays(a: Account, days: Long) {
        if (days <= 0) return
        val pid = if (paidActive(a)) a.planId!! else settings.o("invite_gift").i("plan_id") ?: return
        extend(a, pid, seconds = days * DAY)
    }

    /** Opens the plan of every order whose status says it was paid (1 or 3) and that is not open yet. */
    fun settle() {
        // Nothing in this stub sets status 1 or 3 on its own, so settle acts only on orders that a
        // test or checkout has marked. It forces status to 3 and applied to true, so a second call
        // skips those orders.
        for (o in orders) if ((o.status == 1 || o.status == 3) && !o.applied) {
            o.applied = true; o.status = 3
            val a = accounts.firstOrNull { it.id == o.userId } ?: continue
            val months = PERIODS[o.period] ?: 0L
            // For example, an onetime_price order maps to 0 months and so gets 7 days. A
            // quarter_price order adds 3 calendar months, counted from the current end if the same
            // plan is still running.
            extend(a, o.planId, months, if (months == 0L) 7 * DAY else 0)
            val g = settings.o("invite_gift")
            if (o.total > 0 && g.b("enabled")) accounts.firstOrNull { it.id == a.invitedBy }?.let { giftDays(it, g.l("paid_bonus_days") ?: 0) }
        }
    }

    fun tradeNo(): String = LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + nextId()

    fun resiOffer(): JsonObject? {
        val r = settings.o("residential")
        val p = plan(r.i("plan_id")) ?: return null
        return j("plan_id" to p.i("id"), "plan_name" to p.s("name"), "month_price" to p.i("month_price"), "capacity" to r.i("capacity"),
            "countries" to r.a("countries").map { c ->
                j("code" to c.s("code"), "name" to c.s("name"), "free" to maxOf(0, (c.i("slots") ?: 0) - accounts.count { it.resiCountry == c.s("code") }))
            })
    }

    fun redPacket(a: Account): JsonObject {
        val r = settings.o("redpacket")
        val ends = a.createdAt + (r.l("hours") ?: 72) * 3600
        val show = r.b("enabled") && !paidActive(a) && now() < ends
        return j("show" to show, "code" to if (show) r.s("code_prefix") + a.id else null, "ends_at" to ends,
            "plan_id" to r.i("plan_id"), "period" to "yearly", "price" to r.i("price"),
            "list_price" to plan(r.i("plan_id"))?.i("year_price"), "title" to r.s("title"), "text" to r.s("text"))
    }

    /** The price after [code]: the red-packet code (its plan, yearly, inside its window) or a seeded coupon. */
    fun discounted(a: Account, code: String, planId: Int, period: String, price: Int): Int {
        val r = settings.o("redpacket")
        if (r.b("enabled") && code.equals(r.s("code_prefix") + a.id, true)) {
            if (planId != r.i("plan_id") || period != "year_price") fail("红包仅限${plan(r.i("plan_id"))?.s("name")}年付使用")
            if (now() >= a.createdAt + (r.l("hours") ?: 72) * 3600) fail("红包已过期")
            return minOf(price, r.i("price") ?: price)
        }
        val c = coupons.firstOrNull { it.code.equals(code, true) } ?: fail("优惠券无效")
        if (c.planIds != null && planId !in c.planIds) fail("该优惠券不适用于此套餐")
        return maxOf(0, if (c.type == "percent") price - price * c.value / 100 else price - c.value)
    }

    fun checkin(a: Account): JsonObject {
        val c = settings.o("checkin")
        val max = c.i("max_days") ?: 7
        val today = LocalDate.now().toString()
        val paid = paidActive(a)
        val reason = when {
            (config["checkin"] as? JsonObject)?.b("enabled") != true -> "签到未开放"
            paid -> "已开通会员，无需签到"
            today in a.checkinDays -> "今天已签到，明天再来"
            a.checkinDays.size >= max -> "免费体验次数已用完"
            else -> null
        }
        val trial = a.planId == c.i("plan_id") && active(a)
        return j("eligible" to (reason == null || reason.startsWith("今天")), "can_checkin" to (reason == null), "reason" to reason,
            "days_used" to a.checkinDays.size, "max_days" to max, "minutes" to (c.i("minutes") ?: 60),
            "active_until" to if (trial) a.expiredAt else null)
    }

    fun doCheckin(a: Account) {
        checkin(a).s("reason")?.let { fail(it) }
        val c = settings.o("checkin")
        a.checkinDays += LocalDate.now().toString()
        extend(a, c.i("plan_id")!!, seconds = (c.l("minutes") ?: 60) * 60)
    }

    /** Lines of the user's plan whose primary entry is down get named in the route notice. */
    fun routeNotice(a: Account) = routeMessage ?: linesOf(a).filter { it.sockets[0].isClosed }
        .joinToString("、") { it.name }.let { if (it.isEmpty()) "" else "$it 主入口维护中，已自动切换备用入口" }

    fun close() = lines.forEach { l -> l.sockets.forEach { runCatching { it.close() } } }
}

internal class Fail(val code: Int, val body: JsonObject) : Exception(body.toString())

internal fun fail(msg: String, code: Int = 400): Nothing = throw Fail(code, j("message" to msg))
internal fun fieldFail(field: String, msg: String): Nothing = throw Fail(422, j("message" to msg, "errors" to mapOf(field to listOf(msg))))

internal const val DAY = 86400L
internal const val MB = 1L shl 20
internal const val GB = 1L shl 30
internal val PERIODS = mapOf("month_price" to 1L, "quarter_price" to 3L, "half_year_price" to 6L, "year_price" to 12L,
    "two_year_price" to 24L, "three_year_price" to 36L, "onetime_price" to 0L)
internal val rng = SecureRandom()
internal fun now() = System.currentTimeMillis() / 1000
internal fun dayStart(d: LocalDate) = d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
internal fun rnd(n: Int, abc: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") = String(CharArray(n) { abc[rng.nextInt(abc.length)] })

private fun listen(port: Int = 0) = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")).also { ss ->
    Thread { while (!ss.isClosed) runCatching { ss.accept().close() } }.apply { isDaemon = true }.start()
}

internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun j(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to js(it.second) })
internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.l(k: String) = s(k)?.toDoubleOrNull()?.toLong()
internal fun JsonObject.i(k: String) = l(k)?.toInt()
internal fun JsonObject.b(k: String) = s(k) == "true" || s(k) == "1"
internal fun JsonObject.o(k: String) = this[k] as? JsonObject ?: JsonObject(emptyMap())
internal fun JsonObject.a(k: String) = (this[k] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
internal fun MutableMap<String, JsonElement>.o(k: String) = this[k] as? JsonObject ?: JsonObject(emptyMap())
internal fun strs(e: JsonElement?) = (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
