/*
 * Holds one VPN session's state as a single immutable value, which SessionStateStore persists to
 * preferences and publishes through its flow.
 */
package com.example.vpnservice.data

import com.example.vpnservice.model.AccessTier
import com.example.vpnservice.model.ConnectionState

/**
 * Defaults describe a fresh free-tier, disconnected session; null means absent.
 */
data class SessionSnapshot(
    val accessTier: AccessTier = AccessTier.FREE,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val sessionId: String? = null,
    val selectedServerId: String? = null,
    val selectedServerTitle: String? = null,
    val selectedServerPingMs: Long? = null,
    val freeSessionEndsAtEpochSeconds: Long? = null,
    val freeSessionRemainingSeconds: Long? = null,
    val pendingMessage: String? = null,
)
