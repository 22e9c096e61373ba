/*
 * Bundles what one session needs: tier, optional expiry, chosen server, transport and routing
 * profile.
 */
package com.example.vpnservice.model

data class VpnConnectionConfig(
    val sessionId: String,
    val accessTier: AccessTier,
    val expiresAtEpochSeconds: Long?,
    val serverId: String,
    val transport: TransportConfig,
    val routingProfile: RoutingProfile
)
