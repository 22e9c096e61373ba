/*
 * Describes one server by its id, title, location, tier, whitelist support and enabled flag.
 */
package com.example.vpnservice.model

data class ServerNode(
    val id: String,
    val title: String,
    val countryCode: String,
    val city: String,
    val tier: AccessTier,
    val supportsWhitelist: Boolean,
    val enabled: Boolean
)
