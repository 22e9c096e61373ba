/*
 * Implements the backend client over plain HTTP and JSON: each public method builds a JSON
 * request, sends it through getJson or postJson, and maps the reply into model objects with the
 * private JSONArray, JSONObject and String extensions. Both request helpers run on the IO
 * dispatcher, open a connection against baseUrl, and share readResponse, which either returns the
 * parsed body or throws with the server's error text. Required fields are read with get* calls, so
 * a missing field throws a JSONException. Optional fields use opt* calls and fall back to defaults
 * such as FREE, FULL_TUNNEL or null.
 */
package com.example.vpnservice.data

import com.example.vpnservice.model.AccessTier
import com.example.vpnservice.model.AmneziaTransportSettings
import com.example.vpnservice.model.DeviceIdentityPayload
import com.example.vpnservice.model.DeviceRegistration
import com.example.vpnservice.model.RoutingMode
import com.example.vpnservice.model.RoutingProfile
import com.example.vpnservice.model.ServerCatalog
import com.example.vpnservice.model.ServerNode
import com.example.vpnservice.model.SessionGrant
import com.example.vpnservice.model.SubscriptionInfo
import com.example.vpnservice.model.SubscriptionStatus
import com.example.vpnservice.model.TransportConfig
import com.example.vpnservice.model.VpnConnectionConfig
import com.example.vpnservice.model.VpnProtocol
import com.example.vpnservice.model.WhitelistRule
import com.example.vpnservice.model.WhitelistRuleType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant

/**
 * baseUrl is joined to each path by plain string concatenation, so paths here all start with "/"
 * and baseUrl is expected to carry no trailing slash.
 */
class HttpBackendApi(
    private val baseUrl: String
) : BackendApi {

    /**
     * Platform is always sent as "android". The reply must contain both "device" and
     * "installation" objects, while identityStatus falls back to "KNOWN_INSTALLATION" when the key
     * is absent.
     */
    override suspend fun registerDevice(identity: DeviceIdentityPayload, appVersion: String): DeviceRegistration {
        val payload = JSONObject()
            .put("installationId", identity.installationId)
            .put("deviceFingerprint", identity.deviceFingerprint)
            .put("platform", "android")
            .put("appVersion", appVersion)
            .put("brand", identity.brand)
            .put("model", identity.model)
            .put("androidVersion", identity.androidVersion)
        val response = postJson(path = "/v1/device/register", payload = payload)
        val device = response.getJSONObject("device")
        val installation = response.getJSONObject("installation")
        return DeviceRegistration(
            deviceId = device.getString("deviceId"),
            installationId = installation.getString("installationId"),
            identityStatus = response.optString("identityStatus", "KNOWN_INSTALLATION")
        )
    }

    override suspend fun fetchServers(deviceId: String): ServerCatalog {
        // The device id goes into a query string, so it is form-encoded first; for example "a b&c"
        // becomes "a+b%26c".
        val encodedDeviceId = URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        val response = getJson("/v1/servers?deviceId=$encodedDeviceId")
        // Any tier text other than PREMIUM, compared case-insensitively, is treated as FREE,
        // including unknown values.
        val tier = response.getString("accessTier").toAccessTier()
        return ServerCatalog(
            accessTier = tier,
            servers = response.getJSONArray("servers").toServers()
        )
    }

    override suspend fun fetchWhitelist(): List<WhitelistRule> {
        val response = getJson("/v1/whitelist")
        return response.getJSONArray("rules").toWhitelistRules()
    }

    override suspend fun requestRewardedSession(deviceId: String): SessionGrant {
        val response = postJson(
            path = "/v1/session/rewarded-ad",
            payload = JSONObject().put("deviceId", deviceId)
        )
        val grant = response.getJSONObject("sessionGrant")
        return SessionGrant(
            accessTier = grant.getString("accessTier").toAccessTier(),
            expiresAtEpochSeconds = grant.optString("expiresAt").toEpochSecondsOrNull(),
            allowedServerIds = grant.getJSONArray("allowedServerIds").toStringList()
        )
    }

    override suspend fun validateSubscription(deviceId: String, purchaseToken: String, productId: String): SubscriptionInfo {
        val response = postJson(
            path = "/v1/subscription/validate",
            payload = JSONObject()
                .put("deviceId", deviceId)
                .put("purchaseToken", purchaseToken)
                .put("productId", productId)
        )
        val subscription = response.getJSONObject("subscription")
        return SubscriptionInfo(
            status = subscription.getString("status").toSubscriptionStatus(),
            renewsAtEpochSeconds = subscription.optString("renewsAt").toEpochSecondsOrNull()
        )
    }

    override suspend fun fetchVpnConfig(deviceId: String, serverId: String): VpnConnectionConfig {
        val response = postJson(
            path = "/v1/vpn/config",
            payload = JSONObject()
                .put("deviceId", deviceId)
                .put("serverId", serverId)
        )
        // A missing routing object is replaced by an empty one, so the mode becomes FULL_TUNNEL
        // and the rule list becomes empty instead of failing.
        val routing = response.optJSONObject("routing") ?: JSONObject()
        // whitelistServer is optional. When it is present, its transport is parsed with the same
        // amneziawg/wireguard rules as the main server, so it must carry one of those objects.
        val whitelistServer = routing.optJSONObject("whitelistServer")
        return VpnConnectionConfig(
            sessionId = response.getString("sessionId"),
            accessTier = response.getString("accessTier").toAccessTier(),
            expiresAtEpochSeconds = response.optString("expiresAt").toEpochSecondsOrNull(),
            serverId = response.getJSONObject("server").getString("id"),
            transport = response.toTransportConfig(),
            routingProfile = RoutingProfile(
                mode = routing.optString("mode").toRoutingMode(),
                whitelistRules = routing.optJSONArray("rules")?.toWhitelistRules().orEmpty(),
                whitelistServerId = whitelistServer?.optString("id").takeUnless { it.isNullOrBlank() },
                whitelistServerTransport = whitelistServer?.toTransportConfig()
            )
        )
    }

    /**
     * The reply body is ignored, but a non-2xx status still throws from readResponse.
     */
    override suspend fun closeVpnSession(sessionId: String) {
        postJson("/v1/vpn/disconnect", JSONObject().put("sessionId", sessionId))
    }

    /**
     * HttpURLConnection blocks, so the whole exchange is moved onto the IO dispatcher to keep
     * callers on any dispatcher unblocked.
     */
    private suspend fun getJson(path: String): JSONObject = withContext(Dispatchers.IO) {
        val connection = openConnection(path = path, method = "GET")
        DiagnosticLogStore.d(TAG, "GET $path")
        connection.readResponse()
    }

    private suspend fun postJson(path: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val connection = openConnection(path = path, method = "POST")
        DiagnosticLogStore.d(TAG, "POST $path")
        // doOutput must be set before outputStream is requested. Writing the body and then reading
        // responseCode is what actually sends the POST.
        connection.doOutput = true
        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        connection.readResponse()
    }

    /**
     * Both connect and read time out after 5000 ms. JSON content headers are set on GET requests
     * as well.
     */
    private fun openConnection(path: String, method: String): HttpURLConnection {
        return (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
    }

    /**
     * Reading responseCode performs the request. A 2xx reply is read from inputStream and anything
     * else from errorStream, which may be null, in which case the body becomes an empty string.
     */
    private fun HttpURLConnection.readResponse(): JSONObject {
        val code = responseCode
        val stream = if (code in 200..299) inputStream else errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        DiagnosticLogStore.d(TAG, "HTTP $requestMethod $url -> $code")
        if (code !in 200..299) {
            // The error text is taken from the JSON "error" field when the body parses. For
            // example, a 404 with {"error":"not found"} throws IllegalStateException("not found"),
            // while a 404 with an HTML body or no error field throws "HTTP 404".
            val message = runCatching { JSONObject(body).optString("error") }.getOrNull()
            DiagnosticLogStore.e(TAG, "Request failed: $url message=${message ?: "HTTP $code"}")
            error(message?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        }
        // An empty success body yields an empty JSONObject, so endpoints that reply with no
        // content do not fail to parse.
        return if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    /**
     * One malformed entry throws and aborts the whole list. The title joins country code and city
     * with a space, so "DE" and "Berlin" give "DE Berlin".
     */
    private fun JSONArray.toServers(): List<ServerNode> = buildList(length()) {
        for (index in 0 until length()) {
            val item = getJSONObject(index)
            add(
                ServerNode(
                    id = item.getString("id"),
                    title = "${item.getString("countryCode")} ${item.getString("city")}",
                    countryCode = item.getString("countryCode"),
                    city = item.getString("city"),
                    tier = item.getString("tier").toAccessTier(),
                    supportsWhitelist = item.getBoolean("supportsWhitelist"),
                    enabled = item.getBoolean("enabled")
                )
            )
        }
    }

    /**
     * Rule types other than CIDR, compared case-insensitively, fall back to DOMAIN_SUFFIX.
     */
    private fun JSONArray.toWhitelistRules(): List<WhitelistRule> = buildList(length()) {
        for (index in 0 until length()) {
            val item = getJSONObject(index)
            add(
                WhitelistRule(
                    id = item.getString("id"),
                    type = item.getString("type").toWhitelistRuleType(),
                    value = item.getString("value")
                )
            )
        }
    }

private fun JSONArray.toStringList(): List<String> = buildList(length()) {
        for (index in 0 until length()) {
            add(getString(index))
        }
    }

    /**
     * An amneziawg object takes precedence. Only when it is absent is wireguard read, and it is
     * then mandatory. DNS is optional for amneziawg but required for wireguard.
     */
    private fun JSONObject.toTransportConfig(): TransportConfig {
        val amnezia = optJSONObject("amneziawg")
        if (amnezia != null) {
            return TransportConfig(
                protocol = VpnProtocol.AMNEZIAWG,
                endpoint = amnezia.getString("endpoint"),
                privateKey = amnezia.getString("privateKey"),
                clientAddress = amnezia.getString("clientAddress"),
                dnsServers = amnezia.optJSONArray("dns")?.toStringList().orEmpty(),
                peerPublicKey = amnezia.getString("peerPublicKey"),
                allowedIps = amnezia.getJSONArray("allowedIps").toStringList(),
                persistentKeepaliveSeconds = amnezia.optInt("persistentKeepalive", 25),
                mtu = amnezia.optInt("mtu").takeIf { it > 0 },
                amneziaSettings = AmneziaTransportSettings(
                    jc = amnezia.optInt("jc").takeIf { amnezia.has("jc") },
                    jMin = amnezia.optInt("jmin").takeIf { amnezia.has("jmin") },
                    jMax = amnezia.optInt("jmax").takeIf { amnezia.has("jmax") },
                    s1 = amnezia.optInt("s1").takeIf { amnezia.has("s1") },
                    s2 = amnezia.optInt("s2").takeIf { amnezia.has("s2") },
                    s3 = amnezia.optInt("s3").takeIf { amnezia.has("s3") },
                    s4 = amnezia.optInt("s4").takeIf { amnezia.has("s4") },
                    h1 = amnezia.opt("h1")?.toString(),
                    h2 = amnezia.opt("h2")?.toString(),
                    h3 = amnezia.opt("h3")?.toString(),
                    h4 = amnezia.opt("h4")?.toString(),
                    i1 = amnezia.opt("i1")?.toString()
                )
            )
        }
        val wireguard = getJSONObject("wireguard")
        return TransportConfig(
            protocol = VpnProtocol.WIREGUARD,
            endpoint = wireguard.getString("endpoint"),
            privateKey = wireguard.getString("privateKey"),
            clientAddress = wireguard.getString("clientAddress"),
            dnsServers = wireguard.getJSONArray("dns").toStringList(),
            peerPublicKey = wireguard.getString("peerPublicKey"),
            allowedIps = wireguard.getJSONArray("allowedIps").toStringList(),
            persistentKeepaliveSeconds = wireguard.optInt("persistentKeepalive", 25),
            mtu = wireguard.optInt("mtu").takeIf { it > 0 }
        )
    }

    private fun String.toAccessTier(): AccessTier =
        if (uppercase() == "PREMIUM") AccessTier.PREMIUM else AccessTier.FREE

    /**
     * Unrecognised or unexpected status text maps to INACTIVE.
     */
    private fun String.toSubscriptionStatus(): SubscriptionStatus =
        when (uppercase()) {
            "ACTIVE" -> SubscriptionStatus.ACTIVE
            "EXPIRED" -> SubscriptionStatus.EXPIRED
            else -> SubscriptionStatus.INACTIVE
        }

    private fun String.toWhitelistRuleType(): WhitelistRuleType =
        if (uppercase() == "CIDR") WhitelistRuleType.CIDR else WhitelistRuleType.DOMAIN_SUFFIX

    /**
     * A null, empty or unknown mode maps to FULL_TUNNEL. Only ROUTE_VIA_RU, in any letter case,
     * selects the other mode.
     */
    private fun String?.toRoutingMode(): RoutingMode =
        when (this?.uppercase()) {
            "ROUTE_VIA_RU" -> RoutingMode.ROUTE_VIA_RU
            else -> RoutingMode.FULL_TUNNEL
        }

    /**
     * optString returns the text "null" for an explicit JSON null, so that value is treated like a
     * blank one. Other text must be an ISO-8601 instant ending in "Z" or an offset, otherwise
     * Instant.parse throws.
     */
    private fun String?.toEpochSecondsOrNull(): Long? =
        if (this.isNullOrBlank() || equals("null", ignoreCase = true)) null else Instant.parse(this).epochSecond

    private companion object {
        /**
         * TAG labels every request, status and failure line written to DiagnosticLogStore.
         */
        const val TAG = "DigitalSolutionsApi"
    }
}
