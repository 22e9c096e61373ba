/*
 * Immutable value pairing an access tier with a nullable expiry and permitted server ids.
 */
package com.example.vpnservice.model

data class SessionGrant(
    val accessTier: AccessTier,
    val expiresAtEpochSeconds: Long?,
    val allowedServerIds: List<String>
)
