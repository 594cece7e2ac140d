// Stand-in for the cloud API that Cloud calls, which can't be had here: its device-code sign-in service and its relay
// to the machines, on loopback, from its own state. Machines, requests and notifications come from stubs/cloud.json.
// Not the real cloud: see the README for how to start it and approve a user code.
package com.branolia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CloudStandIn(port: Int = 0, var codeLifetimeMs: Long = 600_000, data: File = File("stubs/cloud.json")) {
    class Grant(val userCode: String, val issuedAt: Long = System.currentTimeMillis(), @Volatile var approved: Boolean = false)

    /** Sign-ins under way, by device code. */
    val grants = ConcurrentHashMap<String, Grant>()
    private val landings = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val root = Json.parseToJsonElement(data.readText()).jsonObject
    private val nodes = root.getValue("nodes").jsonArray.map { it.jsonObject }
    /** Pending approval requests, by node id. */
    val requests = ConcurrentHashMap(root.getValue("requests").jsonObject.mapValues { it.value.jsonArray.toMutableList() })
    private val relayPath = Regex("/api/nodes/([^/]+)/proxy(/.+)")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val (status, body) = runCatching { handle(ex) }.getOrElse { 400 to """{"error":"bad request"}""" }
            val bytes = body.toByteArray()
            ex.responseHeaders["Content-Type"] = if (body.startsWith("<")) "text/html; charset=utf-8" else "application/json"
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** What a person does on the device-login page: approves the sign-in that shows [userCode]. */
    fun approve(userCode: String): Boolean =
        grants.values.firstOrNull { it.userCode == userCode.trim().uppercase() }?.also { it.approved = true } != null

    private fun status(s: String) = 200 to """{"status":"$s"}"""

    private fun handle(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.rawPath
        val body = ex.requestBody.readBytes().decodeToString()
        val signedIn = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .any { it.trim().substringAfter("session=", "") in sessions }
        val relay = relayPath.matchEntire(path)
        return when {
            path == "/api/auth/handoff/start" -> {
                val userCode = (1..4).map { ('A'..'Z').random() }.joinToString("") + "-" + (1000..9999).random()
                val deviceCode = UUID.randomUUID().toString()
                grants[deviceCode] = Grant(userCode)
                println("cloud stand-in: user code $userCode")
                200 to """{"deviceCode":"$deviceCode","userCode":"$userCode"}"""
            }
            path == "/api/auth/handoff/redeem" -> {
                val code = Json.parseToJsonElement(body).jsonObject.getValue("deviceCode").jsonPrimitive.content
                val grant = grants[code] ?: return status("unknown")
                when {
                    System.currentTimeMillis() - grant.issuedAt >= codeLifetimeMs -> { grants.remove(code); status("expired") }
                    !grant.approved -> status("pending")
                    else -> {
                        grants.remove(code)
                        val landing = UUID.randomUUID().toString().also { landings += it }
                        200 to """{"status":"ready","url":"$url/api/auth/handoff/land?t=$landing"}"""
                    }
                }
            }
            path == "/api/auth/handoff/land" -> {
                if (!landings.remove(ex.requestURI.query.orEmpty().substringAfter("t="))) return 404 to "{}"
                val session = UUID.randomUUID().toString().also { sessions += it }
                ex.responseHeaders.add("Set-Cookie", "session=$session; Path=/; HttpOnly")
                200 to "{}"
            }
            // The device-login page: a form for the user code; posting it approves the sign-in.
            path == "/device" && ex.requestMethod == "GET" ->
                200 to """<form method="post"><input name="code"><button>войти</button></form>"""
            path == "/device" ->
                if (approve(URLDecoder.decode(body.substringAfter("code="), "UTF-8"))) 200 to "<p>ok</p>" else 404 to "<p>no such code</p>"
            !signedIn -> 401 to """{"error":"sign in first"}"""
            path == "/api/nodes" -> 200 to JsonObject(mapOf("nodes" to JsonArray(nodes))).toString()
            path == "/api/notifications" -> 200 to JsonObject(mapOf("notifications" to root.getValue("notifications"))).toString()
            relay != null -> {
                val nodeId = URLDecoder.decode(relay.groupValues[1], "UTF-8")
                val node = nodes.firstOrNull { it["id"]?.jsonPrimitive?.content == nodeId } ?: return 404 to "{}"
                if (node["online"] != JsonPrimitive(true)) return 502 to """{"error":"machine offline"}"""
                val pending = requests.getOrPut(nodeId) { mutableListOf() }
                when (relay.groupValues[2]) {
                    "/approvals" -> 200 to JsonObject(mapOf("requests" to JsonArray(pending.toList()))).toString()
                    "/approvals/answer" -> {
                        val answer = Json.parseToJsonElement(body).jsonObject
                        val gone = pending.removeIf { r -> listOf("id", "lane").all { r.jsonObject[it] == answer[it] } }
                        if (gone) 200 to """{"ok":true}""" else 404 to "{}"
                    }
                    else -> 404 to "{}"
                }
            }
            else -> 404 to "{}"
        }
    }
}

/** Starts the stand-in on the port given as the first argument (8080 by default) and keeps it running. */
fun main(args: Array<String>) {
    val standIn = CloudStandIn(args.firstOrNull()?.toInt() ?: 8080)
    println("cloud stand-in on ${standIn.url}; approve a code: curl -d code=USER-CODE ${standIn.url}/device")
}
