/*
 * Stand-in for the control backend, which can't be had here: a small HTTP server on 127.0.0.1
 * (the port of the backend.base.url setting) serving exactly the paths that HttpBackendApi and
 * ConnectivityProbe call. Servers, whitelist rules and routing come from backend-data.json beside
 * this file; devices, free grants, subscriptions and sessions are real state kept here.
 * Subscription validation is a billing check: it refuses every code unless a test's own call
 * (acceptPromoCode) has accepted that code.
 */
package com.example.vpnservice.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object BackendStandIn {
    private val data = JSONObject(File("stubs/backend/backend-data.json").readText())
    private val servers = data.getJSONArray("servers").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }.associateBy { it.getString("id") }
    }

    private val devicesByInstallation = ConcurrentHashMap<String, String>()
    private val premiumDevices = ConcurrentHashMap.newKeySet<String>()
    private val grantEndsAt = ConcurrentHashMap<String, Long>()
    private val acceptedPromoCodes = ConcurrentHashMap.newKeySet<String>()
    private val openSessions = ConcurrentHashMap<String, String>()
    private val nextClientHost = AtomicInteger(2)
    private var server: HttpServer? = null

    /** How long a free grant lasts; a test may set it shorter. */
    @Volatile
    var grantSeconds = 60 * 60L

    @Synchronized
    fun start() {
        if (server != null) return
        val port = URI(System.getProperty("backend.base.url", "http://127.0.0.1:18080")).port
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use(::handle) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    fun acceptPromoCode(code: String) {
        acceptedPromoCodes += code
    }

    /** Takes a server out of service (or back), as an operator would. */
    fun setServerEnabled(serverId: String, enabled: Boolean) {
        servers.getValue(serverId).put("enabled", enabled)
    }

    fun isSessionOpen(sessionId: String): Boolean = openSessions.containsKey(sessionId)

    private class Refusal(val status: Int, message: String) : Exception(message)

    private fun refuse(status: Int, message: String): Nothing = throw Refusal(status, message)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            200 to route(exchange)
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.message)
        } catch (bad: Exception) {
            400 to JSONObject().put("error", "Bad request: ${bad.message}")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = if (exchange.requestMethod == "POST") {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } else {
            JSONObject()
        }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /v1/device/register" -> register(body.getString("installationId"))
            "GET /v1/servers" -> JSONObject()
                .put("accessTier", tierOf(knownDevice(query["deviceId"])))
                .put("servers", data.getJSONArray("servers"))
            "GET /v1/whitelist" -> JSONObject().put("rules", data.getJSONArray("rules"))
            "POST /v1/session/rewarded-ad" -> grant(knownDevice(body.getString("deviceId")))
            "POST /v1/subscription/validate" -> validate(knownDevice(body.getString("deviceId")), body.getString("purchaseToken"))
            "POST /v1/vpn/config" -> openSession(knownDevice(body.getString("deviceId")), body.getString("serverId"))
            "POST /v1/vpn/disconnect" -> {
                openSessions.remove(body.getString("sessionId")) ?: refuse(404, "Unknown session")
                JSONObject().put("closed", true)
            }
            "GET /v1/health" -> JSONObject().put("status", "ok")
            else -> refuse(404, "Not found")
        }
    }

    private fun register(installationId: String): JSONObject {
        var created = false
        val deviceId = devicesByInstallation.computeIfAbsent(installationId) {
            created = true
            "dev-${UUID.randomUUID()}"
        }
        return JSONObject()
            .put("device", JSONObject().put("deviceId", deviceId))
            .put("installation", JSONObject().put("installationId", installationId))
            .put("identityStatus", if (created) "NEW_INSTALLATION" else "KNOWN_INSTALLATION")
    }

    private fun knownDevice(deviceId: String?): String =
        deviceId?.takeIf { it in devicesByInstallation.values } ?: refuse(404, "Unknown device")

    private fun tierOf(deviceId: String) = if (deviceId in premiumDevices) "PREMIUM" else "FREE"

    private fun now() = System.currentTimeMillis() / 1000

    private fun grant(deviceId: String): JSONObject {
        val endsAt = now() + grantSeconds
        grantEndsAt[deviceId] = endsAt
        val allowed = servers.values.filter {
            it.getString("tier") == "FREE" && it.getBoolean("enabled") && !it.getBoolean("supportsWhitelist")
        }
        return JSONObject().put(
            "sessionGrant",
            JSONObject()
                .put("accessTier", "FREE")
                .put("expiresAt", Instant.ofEpochSecond(endsAt).toString())
                .put("allowedServerIds", JSONArray(allowed.map { it.getString("id") })),
        )
    }

    private fun validate(deviceId: String, code: String): JSONObject {
        if (code !in acceptedPromoCodes) refuse(402, "Promo code is not accepted")
        premiumDevices += deviceId
        return JSONObject().put(
            "subscription",
            JSONObject()
                .put("status", "ACTIVE")
                .put("renewsAt", Instant.ofEpochSecond(now() + 30 * 24 * 3600).toString()),
        )
    }

    /**
     * A FREE device needs a live grant and a FREE server; a PREMIUM device may use every enabled
     * server. Each session gets a fresh client key pair and a client address of its own.
     */
    private fun openSession(deviceId: String, serverId: String): JSONObject {
        val server = servers[serverId]?.takeIf { it.getBoolean("enabled") } ?: refuse(404, "Server unavailable")
        val tier = tierOf(deviceId)
        val endsAt = grantEndsAt[deviceId]?.takeIf { it > now() }
        if (tier == "FREE") {
            if (endsAt == null) refuse(403, "Free session expired")
            if (server.getString("tier") != "FREE") refuse(403, "Server requires Premium")
        }

        val sessionId = "ses-${UUID.randomUUID()}"
        val host = nextClientHost.getAndIncrement()
        val transport = JSONObject(server.getJSONObject("transport").toString())
        val protocol = transport.remove("protocol") as String
        transport
            .put("privateKey", KeyPair().privateKey.toBase64())
            .put("clientAddress", "10.66.${host / 250}.${host % 250 + 2}/32")
        openSessions[sessionId] = deviceId

        return JSONObject()
            .put("sessionId", sessionId)
            .put("accessTier", tier)
            .put("expiresAt", if (tier == "FREE") Instant.ofEpochSecond(endsAt!!).toString() else JSONObject.NULL)
            .put("server", JSONObject().put("id", serverId))
            .put(protocol, transport)
            .put("routing", JSONObject(data.getJSONObject("routing").toString()).put("rules", data.getJSONArray("rules")))
    }
}
