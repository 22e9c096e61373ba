/*
 * Closed set of three subscription states, so a when over it can be exhaustive.
 */
package com.example.vpnservice.model

enum class SubscriptionStatus {
    INACTIVE,
    ACTIVE,
    EXPIRED
}
