/*
 * Reads JSON values leniently: element getters convert primitives or return null, and the keyed
 * object overloads look up the key and delegate to them, so missing or mistyped fields give null.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 安全取值：类型不符时返回 null；布尔值兼容 0/1 与 "true"/"false"，数值兼容数字字符串。
 */
fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it.contentOrNull }
fun JsonElement?.num(): Double? {
    // Objects, arrays and absent elements all return null here.
    val p = this as? JsonPrimitive ?: return null
    return p.doubleOrNull ?: p.contentOrNull?.toDoubleOrNull()
}
fun JsonElement?.long(): Long? {
    val p = this as? JsonPrimitive ?: return null
    // A value such as 3.9, whether number or string, fails longOrNull, then parses as a double and
    // truncates to 3.
    return p.longOrNull ?: p.contentOrNull?.toDoubleOrNull()?.toLong()
}
fun JsonElement?.bool(): Boolean? {
    val p = this as? JsonPrimitive ?: return null
    // Any other string, such as "yes" or "0", gives false rather than null.
    return p.booleanOrNull ?: p.contentOrNull?.let { it == "1" || it == "true" }
}

fun JsonObject.str(key: String): String? = this[key].str()
fun JsonObject.num(key: String): Double? = this[key].num()
fun JsonObject.long(key: String): Long? = this[key].long()
fun JsonObject.int(key: String): Int? = this[key].long()?.toInt()
fun JsonObject.bool(key: String): Boolean? = this[key].bool()
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

val JsonElement.objOrNull: JsonObject? get() = this as? JsonObject
/**
 * Non-array input gives an empty list, and non-object items are dropped.
 */
fun JsonElement.objects(): List<JsonObject> = (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
