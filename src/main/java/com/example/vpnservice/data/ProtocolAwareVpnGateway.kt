/*
 * Routes VPN calls to a WireGuard or an AmneziaWG gateway. Connect picks one gateway by the
 * config's protocol. Disconnect and status checks go to both, so callers need not track which one
 * is active.
 */
package com.example.vpnservice.data

import android.content.Context
import com.example.vpnservice.model.VpnConnectionConfig
import com.example.vpnservice.model.VpnProtocol
import com.example.vpnservice.model.protocol

class ProtocolAwareVpnGateway(context: Context) : VpnGateway {
    private val wireGuardGateway = WireGuardVpnGateway(context)
    private val amneziaWgVpnGateway = AmneziaWgVpnGateway(context)

    override suspend fun connect(config: VpnConnectionConfig) {
        // Only the gateway matching the protocol is called, and the other is left as it is.
        when (config.protocol) {
            VpnProtocol.WIREGUARD -> wireGuardGateway.connect(config)
            VpnProtocol.AMNEZIAWG -> amneziaWgVpnGateway.connect(config)
        }
    }

    override suspend fun disconnect() {
        // Each disconnect runs inside runCatching, so an AmneziaWG failure still lets WireGuard
        // disconnect. Errors from either are discarded.
        runCatching { amneziaWgVpnGateway.disconnect() }
        runCatching { wireGuardGateway.disconnect() }
    }

    override suspend fun isConnected(): Boolean {
        // A thrown error counts as not connected. WireGuard is checked only when AmneziaWG reports
        // false.
        val amneziaConnected = runCatching { amneziaWgVpnGateway.isConnected() }.getOrDefault(false)
        if (amneziaConnected) return true
        return runCatching { wireGuardGateway.isConnected() }.getOrDefault(false)
    }
}
