/*
 * Suspending contract for starting, stopping and querying a VPN connection.
 */
package com.example.vpnservice.data

import com.example.vpnservice.model.VpnConnectionConfig

interface VpnGateway {
    suspend fun connect(config: VpnConnectionConfig)

    suspend fun disconnect()

    suspend fun isConnected(): Boolean
}
