/*
 * Turns a raw JSON string into Notice values and counts the unread ones; both calls are stateless.
 */
package com.branolia.kit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

// Notifications payload: { notifications: [ ... ] }. A missing or malformed `notifications`
// collapses to an empty list, and entries without an id or title are skipped.
public object InboxParser {
    /**
     * Lenient mode lets slightly malformed JSON, such as unquoted strings, still parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    public fun parse(raw: String): List<Notice> {
        // A syntax error or a non-object root yields an empty list.
        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return emptyList()
        val array = root["notifications"] as? JsonArray ?: return emptyList()
        return array.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = str(o, "id") ?: return@mapNotNull null
            val title = str(o, "title") ?: return@mapNotNull null
            // Missing kind defaults to "message"; createdAt defaults to 0.0 while readAt stays
            // null, so such notices count as unread.
            Notice(
                id = id,
                kind = str(o, "kind") ?: "message",
                title = title,
                body = str(o, "body") ?: "",
                href = str(o, "href") ?: "",
                createdAt = num(o, "createdAt") ?: 0.0,
                readAt = num(o, "readAt"),
            )
        }
    }

    public fun unread(notices: List<Notice>): Int = notices.count { it.unread }

    /**
     * Numbers or booleans under a text key are rejected rather than stringified, so {"id": 5}
     * drops the entry.
     */
    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun num(o: JsonObject, k: String): Double? = (o[k] as? JsonPrimitive)?.doubleOrNull
}
