/*
 * Checks how Api turns HTTP replies into either an ApiError or data, against a JDK HttpServer on a
 * loopback port. The server answers each /api/v1/ request with a fixed code and body chosen by the
 * last path segment. For the whole class, the glasswing.api system property points Api at that
 * server, and the old value is restored afterwards. fail() runs a GET and casts whatever it
 * throws, so a call that unexpectedly succeeds makes the cast itself fail the test.
 */
package cc.hk2026.glasswing.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class ApiErrorsTest {
    companion object {
        // path → (HTTP code, body)
        private val replies = mapOf(
            "errors" to (422 to """{"message":"参数错误","errors":{"email":["邮箱已被注册","x"],"code":["y"]}}"""),
            "message" to (403 to """{"message":"请先登录","errors":{"email":"not a list"}}"""),
            "code" to (502 to "<html>bad gateway</html>"),
            "nodata" to (200 to """{"message":"ok"}"""),
            "ok" to (200 to """{"data":{"n":1}}"""),
        )
        /**
         * Started once for the whole class and shared by every test.
         */
        private lateinit var server: HttpServer
        /**
         * Holds the property's earlier value, so stop() can restore it.
         */
        private var before: String? = null

        @BeforeClass @JvmStatic fun start() {
            // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/api/v1/") { ex ->
                val (code, body) = replies.getValue(ex.requestURI.path.substringAfterLast('/'))
                // The length is counted in encoded bytes, not characters, because the Chinese
                // bodies take several bytes per character.
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            before = System.getProperty("glasswing.api")
            System.setProperty("glasswing.api", "http://127.0.0.1:${server.address.port}")
        }

        @AfterClass @JvmStatic fun stop() {
            server.stop(0)
            // Puts back the earlier value, or removes the property if there was none.
            before?.let { System.setProperty("glasswing.api", it) } ?: System.clearProperty("glasswing.api")
        }
    }

    private fun fail(path: String): Api.ApiError =
        runCatching { runBlocking { Api.get(path) } }.exceptionOrNull() as Api.ApiError

    @Test fun errorMessageTakesErrorsThenMessageThenCode() {
        // The first entry of the first "errors" list wins over "message"; a 422 does not count as
        // unauthorized.
        fail("errors").let { assertEquals("邮箱已被注册", it.message); assertEquals(422, it.status); assertFalse(it.unauthorized) }
        // An "errors" value that is not a list is passed over, so "message" is used; a 403 is
        // flagged as unauthorized.
        fail("message").let { assertEquals("请先登录", it.message); assertTrue(it.unauthorized) }
        // A body that is not JSON falls back to a generic message that carries the status code.
        fail("code").let { assertEquals("服务暂时不可用（502）", it.message); assertEquals(502, it.status) }
        // A 200 reply with no "data" fails with a parse message.
        assertEquals("数据解析失败", fail("nodata").message)
        // On success post returns the reply's "data" object.
        assertEquals(1, (runBlocking { Api.post("ok", mapOf("a" to 1)) } as JsonObject).int("n"))
    }
}
