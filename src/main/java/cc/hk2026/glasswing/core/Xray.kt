package cc.hk2026.glasswing.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import libXray.LibXray

/** Thin facade over the libXray bind: one entry point, a JSON envelope each way. */
object Xray {
    /** Returns `data` on success, throws with libXray's own message otherwise. */
    fun invoke(method: String, payload: JsonObject = JsonObject(emptyMap())): JsonElement? {
        val req = buildJsonObject { put("apiVersion", 3); put("method", method); put("payload", payload) }
        // A reply that isn't a JSON object throws here rather than returning null.
        val resp = Json.parseToJsonElement(LibXray.invoke(req.toString())) as JsonObject
        // A missing or non-true success flag counts as failure.
        if (resp.bool("success") != true) error(resp.str("error") ?: "libXray $method failed")
        return resp["data"]
    }

    fun run(config: String) { invoke("runXray", buildJsonObject { put("xrayJson", config) }) }

    /**
     * Errors are swallowed, so stopping when nothing runs is harmless.
     */
    fun stop() { runCatching { invoke("stopXray") } }

    /** Share links → Xray outbound objects, via libXray's converter. */
    fun outbounds(subscription: String): List<JsonObject> {
        // Data that isn't an object, or has no outbounds array, yields an empty list.
        val data = invoke("convertShareLinksToXrayJson",
            buildJsonObject { put("text", subscription) }) as? JsonObject ?: return emptyList()
        return (data.arr("outbounds") ?: return emptyList()).filterIsInstance<JsonObject>()
    }

    /** Latency of every outbound through [url], in one batched libXray call.
     *
     *  Null means it could not be measured: a failed probe, a delay outside
     *  1..9999 ms, or a failed call, in which case every entry is null. */
    fun ping(outbounds: List<JsonObject>, url: String, timeoutSeconds: Int = 4): List<Int?> {
        val configs = JsonArray(outbounds.map { ob ->
            // Each outbound gets its own tag so the probe can name it.
            val probed = JsonObject(ob + ("tag" to JsonPrimitive("probe")))
            // Each config holds only this one outbound, so the fixed tag can't collide.
            buildJsonObject {
                put("xrayJson", buildJsonObject { put("outbounds", JsonArray(listOf(probed))) }.toString())
                put("outboundTag", "probe")
            }
        })
        // Any failure of the batch call turns into all-null results below.
        val resp = runCatching {
            invoke("pingBatch", buildJsonObject {
                put("configs", configs); put("timeout", timeoutSeconds); put("url", url)
            }) as? JsonObject
        }.getOrNull()
        val results = resp?.arr("results")?.let { a -> a.filterIsInstance<JsonObject>() }
            ?: return outbounds.map { null }
        // Results are taken by position to match outbounds. The returned length follows results,
        // not outbounds.
        return results.map {
            val d = it.int("delay")
            if (it.bool("success") != true || d == null || d !in 1..9999) null else d
        }
    }
}
