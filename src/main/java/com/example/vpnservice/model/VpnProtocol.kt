/*
 * Lists the two tunnel protocols a connection may use.
 */
package com.example.vpnservice.model

enum class VpnProtocol {
    WIREGUARD,
    AMNEZIAWG
}
