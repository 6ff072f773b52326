/*
 * Wraps the backend's v1 HTTP API with one shared OkHttp client and a mutable token. get, post and
 * postBare build requests under base/api/v1 and all pass through send. send runs the blocking call
 * on the IO dispatcher, adds accept, language and auth headers, and turns transport failures and
 * non-2xx responses into ApiError. It unwraps the data field unless the caller asked for the bare
 * object. subscription fetches raw text on its own path, with no envelope and no auth header.
 */
package cc.hk2026.glasswing.core

import cc.hk2026.glasswing.BuildConfig
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** v1 后端：统一信封 {message,data,errors}；鉴权 Authorization: token（裸 token，无 Bearer）。 */
object Api {
    /** 接口地址：JVM 属性 glasswing.api 指定时用它（本机的替身服务器），否则用构建配置。 */
    val base: String get() = System.getProperty("glasswing.api") ?: BuildConfig.API_BASE
    /**
     * While non-null it is sent verbatim as the Authorization header by send; null stops sending
     * the header.
     */
    var token: String? = null

    /**
     * status holds the HTTP code, or -1 when no response arrived; unauthorized covers both 401 and
     * 403.
     */
    class ApiError(message: String, val status: Int) : Exception(message) {
        val unauthorized get() = status == 401 || status == 403
    }

    /**
     * One client serves every request so connections are pooled; a call fails after 15 s trying to
     * connect or 25 s waiting on a read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()

    /** 把 Map/List/标量 转成 JsonElement。 */
    fun toJson(v: Any?): JsonElement = when (v) {
        // Maps and lists recurse, keys become strings through toString, and any other type is
        // stringified, so a Char x becomes the JSON string x.
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
        is List<*> -> JsonArray(v.map { toJson(it) })
        else -> JsonPrimitive(v.toString())
    }

    suspend fun get(path: String, query: Map<String, String> = emptyMap()): JsonElement {
        // path is appended after /api/v1/ as given, while query values go through
        // addQueryParameter, which percent-encodes them.
        val u = "$base/api/v1/$path".toHttpUrl().newBuilder()
        query.forEach { (k, v) -> u.addQueryParameter(k, v) }
        return send(Request.Builder().url(u.build()).get())
    }

    /**
     * The body map goes through toJson, so null values become JSON null rather than being dropped.
     */
    suspend fun post(path: String, body: Map<String, Any?> = emptyMap()): JsonElement =
        send(Request.Builder().url("$base/api/v1/$path").post(toJson(body).toString().toRequestBody(jsonType)))

    /** 服务端裸返回（非信封）。 */
    suspend fun postBare(path: String, body: Map<String, Any?> = emptyMap()): JsonElement =
        send(Request.Builder().url("$base/api/v1/$path").post(toJson(body).toString().toRequestBody(jsonType)), bare = true)

    /**
     * execute() blocks, so the call is moved to Dispatchers.IO and the caller resumes with the
     * parsed result.
     */
    private suspend fun send(req: Request.Builder, bare: Boolean = false): JsonElement = withContext(Dispatchers.IO) {
        // Content-Language is zh-CN only when the device language is zh; any other language sends
        // en-US.
        val b = req.header("Accept", "application/json")
            .header("Content-Language", if (Locale.getDefault().language == "zh") "zh-CN" else "en-US")
        token?.let { b.header("Authorization", it) }
        // Any exception from execute, such as a timeout or a DNS failure, is replaced by an
        // ApiError with status -1.
        val resp = try {
            http.newCall(b.build()).execute()
        } catch (e: Exception) {
            throw ApiError("网络连接失败，请检查网络后重试", -1)
        }
        resp.use {
            val raw = it.body?.string()
            // An empty or non-JSON body parses to null instead of throwing, so the error path
            // below still works with only the status code.
            val obj: JsonElement? = runCatching { Json.parseToJsonElement(raw ?: "") }.getOrNull()
            if (!it.isSuccessful) {
                val jo = obj as? JsonObject
                // Message priority: first element of the first errors entry, then message, then a
                // generic text with the code; for example errors {email:[x,y]} yields x.
                val msg = (jo?.get("errors") as? JsonObject)?.values?.firstOrNull()
                    ?.let { (it as? JsonArray)?.firstOrNull() }?.str()
                    ?: jo?.str("message")
                    ?: "服务暂时不可用（${it.code}）"
                throw ApiError(msg, it.code)
            }
            // A bare response must itself be a JSON object; an enveloped one needs a data key, and
            // a 2xx response without it fails with its status code.
            if (bare) return@withContext obj as? JsonObject ?: throw ApiError("数据解析失败", it.code)
            (obj as? JsonObject)?.get("data") ?: throw ApiError("数据解析失败", it.code)
        }
    }

    /** 拉订阅内容，返回原始文本；客户端 UA 用 v2rayNG。 */
    suspend fun subscription(url: String): String = withContext(Dispatchers.IO) {
        // 与 API 同主机的 http 订阅地址改用 https
        val host = base.substringAfter("://")
        val fixed = if (url.startsWith("http://$host")) "https://" + url.removePrefix("http://") else url
        // Sent without the Authorization header and with a fixed client User-Agent string.
        val req = Request.Builder().url(fixed).header("User-Agent", "v2rayNG/1.10.0").build()
        http.newCall(req).execute().use {
            // A non-2xx status throws ApiError with that code, and a missing body yields an empty
            // string; exceptions from execute propagate unchanged here, unlike in send.
            if (!it.isSuccessful) throw ApiError("线路获取失败（${it.code}）", it.code)
            it.body?.string() ?: ""
        }
    }
}
