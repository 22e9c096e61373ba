/*
 * Holds the whole screen state in one immutable value; every field has a default, so UiState()
 * describes a free-tier, disconnected user with an inactive subscription and no servers, rules or
 * messages.
 */
package com.example.vpnservice.model

/**
 * Nullable fields stay null until known, such as selected server, session end and ping.
 */
data class UiState(
    val accessTier: AccessTier = AccessTier.FREE,
    val subscriptionInfo: SubscriptionInfo = SubscriptionInfo(
        SubscriptionStatus.INACTIVE,
        null
    ),
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val selectedServerId: String? = null,
    val freeSessionEndsAtEpochSeconds: Long? = null,
    val freeSessionRemainingSeconds: Long? = null,
    val servers: List<ServerNode> = emptyList(),
    val whitelistRules: List<WhitelistRule> = emptyList(),
    val serverProbe: ProbeStatus = ProbeStatus(),
    val selectedServerPingMs: Long? = null,
    val message: String? = null,
    val errorMessage: String? = null
)
