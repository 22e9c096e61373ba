/*
 * Lists the two routing modes, and RoutingProfile uses FULL_TUNNEL as its default.
 */
package com.example.vpnservice.model

enum class RoutingMode {
    FULL_TUNNEL,
    ROUTE_VIA_RU
}
