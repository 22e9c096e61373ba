/*
 * Immutable tunnel settings for one connection; mtu and amneziaSettings default to null, so
 * callers may omit both.
 */
package com.example.vpnservice.model

data class TransportConfig(
    val protocol: VpnProtocol,
    val endpoint: String,
    val privateKey: String,
    val clientAddress: String,
    val dnsServers: List<String>,
    val peerPublicKey: String,
    val allowedIps: List<String>,
    val persistentKeepaliveSeconds: Int,
    val mtu: Int? = null,
    val amneziaSettings: AmneziaTransportSettings? = null
)
