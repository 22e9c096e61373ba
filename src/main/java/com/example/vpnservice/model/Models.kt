/*
 * Extension properties that flatten a VpnConnectionConfig so callers read its values directly
 * instead of reaching through the nested objects. Routing mode and whitelist rules come from
 * routingProfile, and every other value comes from transport.
 */
package com.example.vpnservice.model

val VpnConnectionConfig.protocol: VpnProtocol
    get() = transport.protocol

val VpnConnectionConfig.endpoint: String
    get() = transport.endpoint

val VpnConnectionConfig.privateKey: String
    get() = transport.privateKey

val VpnConnectionConfig.clientAddress: String
    get() = transport.clientAddress

val VpnConnectionConfig.dnsServers: List<String>
    get() = transport.dnsServers

val VpnConnectionConfig.peerPublicKey: String
    get() = transport.peerPublicKey

val VpnConnectionConfig.allowedIps: List<String>
    get() = transport.allowedIps

val VpnConnectionConfig.persistentKeepaliveSeconds: Int
    get() = transport.persistentKeepaliveSeconds

val VpnConnectionConfig.whitelistRules: List<WhitelistRule>
    get() = routingProfile.whitelistRules

/**
 * RoutingProfile defaults mode to FULL_TUNNEL, so this reads FULL_TUNNEL unless a profile set
 * another mode.
 */
val VpnConnectionConfig.routingMode: RoutingMode
    get() = routingProfile.mode

/**
 * Stays null when the transport has no Amnezia settings, because no default is filled in here.
 */
val VpnConnectionConfig.amneziaSettings: AmneziaTransportSettings?
    get() = transport.amneziaSettings

val VpnConnectionConfig.mtu: Int?
    get() = transport.mtu
