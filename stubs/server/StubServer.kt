// Stands in for the provider's API server: /api/v1/<path> with the {message,data,errors} envelope,
// subscriptions at /sub/<token> (under "localhost", another spelling than the API base), a pay
// page at /pay/<trade_no> that shows the order's amount and status and takes no payment, and
// /generate_204 for latency tests.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService, val state: StubState) {
    val base: String get() = state.base
    /** While set, every request is answered 503, as an outage looks to the app. */
    @Volatile var down = false

    fun stop() {
        http.stop(0); pool.shutdownNow(); state.close()
    }

    companion object {
        fun start(seed: File = File("stubs/server/seed.json")): StubServer {
            val file = if (seed.exists()) seed
            else File(File(StubServer::class.java.protectionDomain.codeSource.location.toURI()), "../../stubs/server/seed.json")
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            val port = http.address.port
            val base = "http://127.0.0.1:$port"
            val state = StubState(Json.parseToJsonElement(file.readText().replace("{base}", base)).jsonObject, base, "http://localhost:$port")
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val server = StubServer(http, pool, state)
            http.createContext("/") { server.handle(it) }
            http.executor = pool
            http.start()
            return server
        }
    }

    private class Reply(val code: Int, val text: String, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    /** A request: query and JSON body merged into [p]; [token] is the bare Authorization header. */
    private class Req(val method: String, val p: JsonObject, val token: String?) {
        fun s(k: String) = p.s(k)?.trim()?.takeIf { it.isNotEmpty() }
        fun need(k: String, msg: String) = s(k) ?: fieldFail(k, msg)
    }

    private fun handle(ex: HttpExchange) {
        val r = if (down) Reply(503, "") else try {
            synchronized(state) { route(ex) }
        } catch (e: Fail) {
            Reply(e.code, e.body.toString())
        } catch (e: Exception) {
            Reply(500, j("message" to "服务器错误：${e.message}").toString())
        }
        val bytes = r.text.toByteArray()
        ex.responseHeaders.add("Content-Type", "${r.type}; charset=utf-8")
        r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(r.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to js(URLDecoder.decode(it.substringAfter('='), "UTF-8")) }
        val raw = ex.requestBody.readBytes().decodeToString()
        val body = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        val q = Req(ex.requestMethod, JsonObject(query + body), ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
        state.settle()
        return when {
            path == "/generate_204" -> Reply(204, "")
            path.startsWith("/sub/") -> subscription(path.removePrefix("/sub/"))
            path.startsWith("/pay/") -> payPage(path.removePrefix("/pay/"))
            path.startsWith("/api/v1/") -> {
                val name = path.removePrefix("/api/v1/")
                val data = api(name, q)
                Reply(200, (if (name == "user/order/checkout") data as JsonObject else j("message" to "ok", "data" to data, "errors" to null)).toString())
            }
            else -> fail("Not Found", 404)
        }
    }

    /** Base64 share links, one per line of the user's plan (nothing without an active plan). */
    private fun subscription(token: String): Reply {
        val a = state.accounts.firstOrNull { it.subToken == token } ?: fail("订阅不存在", 404)
        val links = state.linesOf(a).joinToString("\n") { l ->
            "vless://${a.uuid}@127.0.0.1:${l.ports[0]}?encryption=none&security=reality&pbk=${l.pbk}&sid=${l.sid}&sni=${l.sni}" +
                "&fp=chrome&type=tcp#" + URLEncoder.encode(l.name, "UTF-8").replace("+", "%20")
        }
        val info = "upload=${a.traffic.sumOf { it.u }}; download=${a.traffic.sumOf { it.d }}; total=${a.transferEnable}; expire=${a.expiredAt}"
        return Reply(200, Base64.getEncoder().encodeToString(links.toByteArray()), "text/plain", mapOf("subscription-userinfo" to info))
    }

    private fun payPage(tradeNo: String): Reply {
        val o = state.orders.firstOrNull { it.tradeNo == tradeNo } ?: fail("订单不存在", 404)
        val status = listOf("待支付", "开通中", "已取消", "已完成", "已折抵").getOrElse(o.status) { "未知" }
        return Reply(200, "<html><body><h3>订单 ${o.tradeNo}</h3><p>应付 ¥%.2f · %s</p></body></html>".format(o.total / 100.0, status), "text/html")
    }

    private fun session(q: Req): Session {
        val id = q.token?.substringBefore('|')?.toIntOrNull()
        val s = state.sessions.firstOrNull { it.id == id && it.token == q.token && state.accounts.any { a -> a.id == it.userId } }
            ?: fail("未登录或登陆已过期", 403)
        s.lastUsedAt = now()
        return s
    }

    private fun email(q: Req): String {
        val e = q.need("email", "请输入邮箱").lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) fieldFail("email", "邮箱格式不正确")
        return e
    }

    private fun password(q: Req, key: String = "password") =
        q.need(key, "请输入密码").also { if (it.length < 8) fieldFail(key, "密码长度至少 8 位") }

    private fun code(q: Req, email: String) {
        val c = q.need("email_code", "请输入邮箱验证码")
        if (state.mailbox[email] != c) fieldFail("email_code", "邮箱验证码有误")
        state.mailbox.remove(email)
    }

    private fun api(path: String, q: Req): Any? = with(state) {
        when (path) {
            "passport/comm/sendEmailVerify" -> {
                val e = email(q)
                val c = "%06d".format(rng.nextInt(1_000_000))
                mailbox[e] = c
                // The code is never mailed: it is kept in mailbox and printed to standard output,
                // where a real mail-verification endpoint would send it to the address.
                println("[stub mail] $e: $c")
                true
            }
            "passport/auth/login" -> {
                val a = accounts.firstOrNull { it.email == q.s("email")?.lowercase() }
                if (a == null || a.password != q.p.s("password")) fail("邮箱或密码错误")
                login(a)
            }
            "passport/auth/register" -> {
                val e = email(q)
                if (accounts.any { it.email == e }) fieldFail("email", "该邮箱已被注册")
                val pw = password(q)
                val inviter = q.s("invite_code")?.let { c -> accounts.firstOrNull { it.inviteCode.equals(c, true) } ?: fieldFail("invite_code", "邀请码无效") }
                code(q, e)
                val a = newAccount(e, pw)
                val g = settings.o("invite_gift")
                if (inviter != null) {
                    a.invitedBy = inviter.id
                    if (g.b("enabled")) { giftDays(a, g.l("invitee_days") ?: 0); giftDays(inviter, g.l("inviter_days") ?: 0) }
                }
                login(a)
            }
            "passport/auth/forget" -> {
                val e = email(q)
                val a = accounts.firstOrNull { it.email == e } ?: fieldFail("email", "该邮箱未注册")
                val pw = password(q)
                code(q, e)
                a.password = pw
                sessions.removeAll { it.userId == a.id }
                true
            }
            "app/guest" -> {
                val g = config.o("guest")
                if (g["enabled"] != null && !g.b("enabled")) fail("游客登录未开放")
                val e = "${q.need("device_id", "缺少设备标识")}@${g.s("domain") ?: "guest.example"}".lowercase()
                login(accounts.firstOrNull { it.email == e } ?: newAccount(e, rnd(16)))
            }
            "app/config" -> JsonObject(config)
            "app/lines" -> j("lines" to lines.map { j("name" to it.name, "tags" to it.tags) }, "residential" to resiOffer())
            else -> userApi(path, q, session(q))
        }
    }

    private fun userApi(path: String, q: Req, ses: Session): Any? = with(state) {
        val a = accounts.first { it.id == ses.userId }
        fun order() = orders.firstOrNull { it.userId == a.id && it.tradeNo == q.s("trade_no") } ?: fail("订单不存在")
        fun ticket() = tickets.firstOrNull { it.userId == a.id && it.id.toString() == q.s("id") } ?: fail("工单不存在")
        fun ticketJson(t: Ticket) = j("id" to t.id, "subject" to t.subject, "level" to t.level, "status" to t.status,
            "reply_status" to t.replyStatus, "updated_at" to t.updatedAt)
        when (path) {
            "user/info" -> j("email" to a.email, "balance" to a.balance, "expired_at" to a.planId?.let { a.expiredAt },
                "plan_id" to a.planId, "uuid" to a.uuid, "created_at" to a.createdAt)
            "user/getSubscribe" -> j("plan_id" to a.planId, "plan" to plan(a.planId)?.let { j("id" to it.i("id"), "name" to it.s("name")) },
                "expired_at" to a.planId?.let { a.expiredAt }, "u" to a.traffic.sumOf { it.u }, "d" to a.traffic.sumOf { it.d },
                "transfer_enable" to a.transferEnable, "subscribe_url" to "$subBase/sub/${a.subToken}", "email" to a.email, "uuid" to a.uuid,
                "reset_day" to if (active(a)) LocalDate.now().let { it.lengthOfMonth() - it.dayOfMonth + 1 } else null)
            "user/comm/config" -> settings.o("comm")
            "user/plan/fetch" -> plans.filter { !it.b("hidden") }
            "user/server/fetch" -> linesOf(a).map { j("name" to it.name, "tags" to it.tags) }
            "app/endpoints" -> j("lines" to linesOf(a).associate { it.name to it.ways() })
            "app/resi" -> j("mine" to a.resiCountry?.let { c ->
                j("country" to c, "country_name" to resiOffer()?.a("countries")?.firstOrNull { it.s("code") == c }?.s("name"))
            }, "waiting" to (a.resiPrefer != null && a.resiCountry == null), "offer" to resiOffer())
            "app/resi/prefer" -> {
                val c = resiOffer()?.a("countries")?.firstOrNull { it.s("code") == q.s("country") } ?: fail("该国家暂不可选")
                if (c.i("free") == 0) fail("${c.s("name")}名额已满，请换一个国家")
                a.resiPrefer = c.s("code")
                true
            }
            "app/route" -> j("message" to routeNotice(a))
            "app/relay-report" -> {
                relayReports += RelayReport(a.id, q.s("device_id"), strs(q.p["ok"]), strs(q.p["fail"])); true
            }
            "app/invite" -> j("code" to a.inviteCode,
                "link" to (JsonObject(config).s("invite_url")?.takeIf { "{code}" in it } ?: "$base/i/{code}").replace("{code}", a.inviteCode),
                "gift" to JsonObject(settings.o("invite_gift") + ("agent" to js(a.agent))))
            "app/redpacket" -> redPacket(a)
            "app/checkin" -> {
                if (q.method == "POST") { q.need("device_id", "缺少设备标识"); doCheckin(a) }
                checkin(a)
            }
            "app/device" -> {
                ses.deviceId = q.s("device_id"); ses.name = q.s("device_name"); ses.os = q.s("os"); ses.appVersion = q.s("app_version"); true
            }
            "app/account/delete" -> {
                accounts.remove(a); sessions.removeAll { it.userId == a.id }; true
            }
            "user/changePassword" -> {
                if (q.p.s("old_password") != a.password) fail("旧密码有误")
                a.password = password(q, "new_password")
                sessions.removeAll { it.userId == a.id }
                true
            }
            "user/order/save" -> {
                val plan = plan(q.s("plan_id")?.toIntOrNull())?.takeIf { !it.b("hidden") } ?: fail("该订阅不存在")
                val period = q.s("period") ?: ""
                val price = plan.i(period)?.takeIf { period in PERIODS } ?: fail("该订阅周期无法购买，请选择其他周期")
                if (orders.any { it.userId == a.id && it.status == 0 }) fail("您有未付款或开通中的订单，请稍后再试或将其取消")
                val coupon = q.s("coupon_code")
                var total = coupon?.let { discounted(a, it, plan.i("id")!!, period, price) } ?: price
                val use = minOf(a.balance, total)
                a.balance -= use; total -= use
                Order(tradeNo(), a.id, plan.i("id")!!, period, total, 0, coupon = coupon, balanceUsed = use).also { orders += it }.tradeNo
            }
            "user/order/fetch" -> orders.filter { it.userId == a.id }.asReversed().sortedByDescending { it.createdAt }.map { o ->
                j("trade_no" to o.tradeNo, "plan_id" to o.planId, "plan" to j("id" to o.planId, "name" to plan(o.planId)?.s("name")),
                    "period" to o.period, "total_amount" to o.total, "balance_amount" to o.balanceUsed, "status" to o.status, "created_at" to o.createdAt)
            }
            "user/order/cancel" -> {
                val o = order()
                if (o.status != 0) fail("只有待支付的订单可以取消")
                o.status = 2; a.balance += o.balanceUsed
                true
            }
            "user/order/getPaymentMethod" -> methods.map { j("id" to it.i("id"), "name" to it.s("name")) }
            "user/order/checkout" -> {
                val o = order()
                if (o.status != 0) fail("订单已处理，无需支付")
                if (o.total == 0) {
                    o.status = 3; settle()
                    j("type" to -1, "data" to true)
                } else {
                    val m = methods.firstOrNull { it.i("id").toString() == q.s("method") } ?: fail("支付方式不可用")
                    j("type" to if (m.s("kind") == "url") 1 else 0, "data" to "$base/pay/${o.tradeNo}?method=${m.i("id")}")
                }
            }
            "user/order/check" -> order().status
            "user/gift-card/redeem" -> {
                val c = giftCards.firstOrNull { it.code.equals(q.s("code"), true) && it.usedBy == null } ?: fail("兑换码无效或已被使用")
                c.usedBy = a.id
                a.balance += c.balance
                c.planId?.let { extend(a, it, seconds = c.days * DAY) }
                true
            }
            "user/notice/fetch" -> notices.sortedByDescending { it.l("created_at") }
            "user/knowledge/fetch" -> articles
            "user/ticket/fetch" -> if (q.s("id") != null) ticket().let { t ->
                JsonObject(ticketJson(t) + ("message" to js(t.messages.map { m ->
                    j("id" to m.id, "is_me" to m.isMe, "message" to m.message, "created_at" to m.createdAt)
                })))
            } else tickets.filter { it.userId == a.id }.asReversed().sortedByDescending { it.updatedAt }.map { ticketJson(it) }
            "user/ticket/save" -> {
                val t = Ticket(nextId(), a.id, q.need("subject", "请填写主题"), (q.s("level")?.toIntOrNull() ?: 0).coerceIn(0, 2))
                t.messages += TicketMessage(nextId(), true, q.need("message", "请填写问题描述"))
                tickets += t
                t.id
            }
            "user/ticket/reply" -> {
                val t = ticket()
                if (t.status != 0) fail("工单已关闭，无法回复")
                t.messages += TicketMessage(nextId(), true, q.need("message", "请填写回复内容"))
                t.replyStatus = 0; t.updatedAt = now()
                true
            }
            "user/ticket/close" -> {
                val t = ticket(); t.status = 1; t.updatedAt = now(); true
            }
            "user/getActiveSession" -> sessions.filter { it.userId == a.id }.map { s ->
                j("id" to s.id, "name" to s.name, "os" to s.os, "app_version" to s.appVersion, "last_used_at" to
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(s.lastUsedAt).atZone(ZoneId.systemDefault())))
            }
            "user/removeActiveSession" -> {
                val s = sessions.firstOrNull { it.userId == a.id && it.id.toString() == q.s("session_id") } ?: fail("会话不存在")
                sessions.remove(s); true
            }
            "user/stat/getTrafficLog" -> a.traffic.sortedByDescending { it.recordAt }.map { j("u" to it.u, "d" to it.d, "record_at" to it.recordAt, "server_rate" to 1) }
            else -> fail("接口不存在", 404)
        }
    }
}
