package com.branolia.wear

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType

private const val BASE = "https://app.wearcloud.example"
internal val JSON_TYPE = "application/json".toMediaType()
/**
 * Unknown keys are skipped rather than failing the parse, and lenient mode accepts input that
 * strict JSON would reject.
 */
private val json = Json { ignoreUnknownKeys = true; isLenient = true }
internal fun String.toHttpUrlOrNullSafe(): HttpUrl? = toHttpUrlOrNull()
/**
 * Malformed text or a top level that is not an object gives null instead of throwing.
 */
internal fun String.asObject(): JsonObject? = runCatching { json.parseToJsonElement(this) as? JsonObject }.getOrNull()
// A top-level array, or the array stored under [field] of a top-level object.
internal fun String.asArrayOrField(field: String): JsonArray? = runCatching { json.parseToJsonElement(this) }.getOrNull()?.let { if (it is JsonArray) it else (it as? JsonObject)?.get(field) as? JsonArray }
/**
 * Null when the key is absent or holds an unquoted value such as a number or boolean.
 */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
/**
 * Null when the key is absent or its value is not a boolean.
 */
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
