// Part of the server stand-in: small helpers to build and read Gson JSON trees.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * json converts values recursively and falls back to toString, and the readers give null or the
 * default for fields that are absent or not primitives.
 */
internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is String -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject().also { o -> value.forEach { (k, v) -> o.add(k.toString(), json(v)) } }
    is Iterable<*> -> JsonArray().also { a -> value.forEach { a.add(json(it)) } }
    else -> JsonPrimitive(value.toString())
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = json(mapOf(*pairs)) as JsonObject

internal fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.int(name: String, default: Int = 0): Int =
    get(name)?.takeIf { it.isJsonPrimitive }?.asInt ?: default

internal fun JsonObject.bool(name: String, default: Boolean = false): Boolean =
    get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: default

internal fun JsonObject.objects(name: String): List<JsonObject> =
    getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()
