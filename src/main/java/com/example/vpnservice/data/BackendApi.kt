/*
 * Contract for the app's server calls: device registration, server catalog, whitelist,
 * subscription validation, rewarded sessions, and fetching and closing a VPN connection config.
 * Every call suspends, and four of them take a deviceId string. The @Throws annotations expose
 * JSON and encoding failures as checked exceptions to Java callers.
 */
package com.example.vpnservice.data

import com.example.vpnservice.model.DeviceIdentityPayload
import com.example.vpnservice.model.DeviceRegistration
import com.example.vpnservice.model.ServerCatalog
import com.example.vpnservice.model.SessionGrant
import com.example.vpnservice.model.SubscriptionInfo
import com.example.vpnservice.model.VpnConnectionConfig
import com.example.vpnservice.model.WhitelistRule
import java.io.UnsupportedEncodingException
import org.json.JSONException

interface BackendApi {
    suspend fun registerDevice(
        identity: DeviceIdentityPayload,
        appVersion: String
    ): DeviceRegistration

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    suspend fun fetchServers(deviceId: String): ServerCatalog

    @Throws(JSONException::class)
    suspend fun fetchWhitelist(): List<WhitelistRule>

    @Throws(JSONException::class)
    suspend fun validateSubscription(
        deviceId: String,
        purchaseToken: String,
        productId: String
    ): SubscriptionInfo

    @Throws(JSONException::class)
    suspend fun requestRewardedSession(deviceId: String): SessionGrant

    @Throws(JSONException::class)
    suspend fun fetchVpnConfig(
        deviceId: String,
        serverId: String
    ): VpnConnectionConfig

    /**
     * Takes a session id rather than a device id; VpnConnectionConfig carries a sessionId, as the
     * gateway's connect log shows.
     */
    @Throws(JSONException::class)
    suspend fun closeVpnSession(sessionId: String)
}
