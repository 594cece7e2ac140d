package com.branolia.wear

import android.content.Context
import com.branolia.kit.InboxParser
import com.branolia.kit.Notice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

private const val BASE = "https://app.wearcloud.example"
internal val JSON_TYPE = "application/json".toMediaType()
/**
 * Unknown keys are skipped rather than failing the parse, and lenient mode accepts input that
 * strict JSON would reject.
 */
private val json = Json { ignoreUnknownKeys = true; isLenient = true }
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

/**
 * Client for the cloud API.
 *
 * Sign-in is a device-code handoff: startHandoff asks the cloud for a code to
 * show, and pollHandoff redeems it. Once the grant is ready, the cloud sends
 * back a URL; fetching it stores the session cookie in PersistentCookieJar.
 * From then on a plain fetch returns data.
 */
internal class Cloud(context: Context) {
    private val cookieJar = PersistentCookieJar(context.applicationContext)
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The cloud's base URL; the system property branolia.cloud points it elsewhere, such as a stand-in on this machine. */
    private val base = System.getProperty("branolia.cloud") ?: BASE

    /** The device code for the sign-in in progress. */
    private var deviceCode: String? = null

    private fun request(path: String, body: String? = null): Request {
        // Absolute URLs, such as relay links and the redeem "url", pass through unchanged. Only
        // relative paths get the base host.
        val url = if (path.startsWith("http")) path else "$base$path"
        val b = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "Harbor Watch (Wear OS)")
        return if (body == null) b.get().build()
        else b.post(body.toRequestBody(JSON_TYPE)).build()
    }

    private suspend fun text(path: String, body: String? = null): String? =
        withContext(Dispatchers.IO) {
            // Any exception, including a timeout, becomes null just like a non-2xx status, so
            // callers cannot tell a network failure from a rejection. pollHandoff relies on this
            // and keeps polling on null.
            runCatching {
                client.newCall(request(path, body)).execute().use {
                    if (it.isSuccessful) it.body?.string() else null
                }
            }.getOrNull()
        }

    // ── Sign-in (device flow) ─────────────────────────────────────────────

    suspend fun startHandoff(): HandoffStep {
        val raw = text("/api/auth/handoff/start", "{}")
            ?: return HandoffStep.Failed("дверь не ответила")
        val o = raw.asObject() ?: return HandoffStep.Failed("не разобрал ответ")
        val code = o.str("deviceCode") ?: return HandoffStep.Failed("не разобрал ответ")
        val user = o.str("userCode") ?: return HandoffStep.Failed("не разобрал ответ")
        // Stored only after both codes parse, so a failed start leaves any earlier code in place.
        deviceCode = code
        return HandoffStep.Waiting(user)
    }

    /**
     * One poll. Returns null while nobody has approved yet, Failed/Expired to
     * stop, and SignedIn once we hold a session.
     */
    suspend fun pollHandoff(): HandoffStep? {
        // Polling before startHandoff returns Failed, not null, so a poll loop stops instead of
        // spinning.
        val code = deviceCode ?: return HandoffStep.Failed("вход не начат")
        // JsonPrimitive renders the code as a quoted, escaped JSON string, so quotes in it cannot
        // break the body.
        val raw = text("/api/auth/handoff/redeem", """{"deviceCode":${JsonPrimitive(code)}}""")
            ?: return null     // transient error — keep polling, don't give up
        val o = raw.asObject() ?: return null
        return when (o.str("status")) {
            "pending" -> null
            "expired" -> { deviceCode = null; HandoffStep.Expired }
            "ready" -> {
                val url = o.str("url")
                    ?: return HandoffStep.Failed("сервер прислал пустую ссылку")
                // Fetching the URL stores the session cookie; a failed fetch
                // means there is no session yet.
                text(url) ?: return HandoffStep.Failed("ссылка не открылась")
                // Cleared after success, so a later poll reports "not started" instead of
                // redeeming the same code again.
                deviceCode = null
                HandoffStep.SignedIn
            }
            else -> { deviceCode = null; HandoffStep.Failed("код не найден") }
        }
    }

    /**
     * Signed-in is inferred from a successful node list, so being offline reads as signed out.
     */
    suspend fun signedIn(): Boolean = text("/api/nodes") != null

    fun signOut() {
        // Only local cookies are dropped. No request tells the server.
        cookieJar.clear()
    }

    // ── Data ──────────────────────────────────────────────────────────────

    suspend fun nodes(): List<NodeInfo> {
        val raw = text("/api/nodes") ?: return emptyList()
        val arr = raw.asArrayOrField("nodes") ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Entries without an id are dropped. The name falls back to the id.
            val id = o.str("id") ?: return@mapNotNull null
            NodeInfo(
                id = id,
                name = o.str("name") ?: id,
                online = o.bool("online") ?: false,
                state = o.str("state"),
            )
        }
    }

    private fun relay(nodeId: String, path: String): String {
        // The id is form-encoded (a space becomes "+"), so a "/" or "?" in it cannot change the
        // proxy path.
        val node = URLEncoder.encode(nodeId, "UTF-8")
        return "$base/api/nodes/$node/proxy$path"
    }

    suspend fun approvals(nodeId: String): List<GateRequest> {
        val raw = text(relay(nodeId, "/approvals")) ?: return emptyList()
        val arr = raw.asArrayOrField("requests") ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            GateRequest(
                id = o.str("id") ?: return@mapNotNull null,
                lane = o.str("lane") ?: "",
                who = o.str("who") ?: "",
                block = o.str("block") ?: "",
                subject = o.str("subject") ?: "",
                orphaned = o.bool("orphaned") ?: false,
            )
        }
    }

    suspend fun answer(nodeId: String, lane: String, id: String, approved: Boolean): Boolean {
        val body = """{"lane":${JsonPrimitive(lane)},"id":${JsonPrimitive(id)},"approved":$approved}"""
        return text(relay(nodeId, "/approvals/answer"), body) != null
    }

    suspend fun notifications(): List<Notice> {
        val raw = text("/api/notifications") ?: return emptyList()
        return InboxParser.parse(raw)
    }
}
