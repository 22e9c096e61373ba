/*
 * Its defaults mean full tunnel with no whitelist rules and no whitelist server or transport.
 */
package com.example.vpnservice.model

data class RoutingProfile(
    val mode: RoutingMode = RoutingMode.FULL_TUNNEL,
    val whitelistRules: List<WhitelistRule> = emptyList(),
    val whitelistServerId: String? = null,
    val whitelistServerTransport: TransportConfig? = null
)
