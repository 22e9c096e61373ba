/*
 * Immutable subscription snapshot: a status plus a renewal time that may be null.
 */
package com.example.vpnservice.model

data class SubscriptionInfo(
    val status: SubscriptionStatus,
    val renewsAtEpochSeconds: Long?
)
