/*
 * Drives one process-wide WireGuard tunnel through GoBackend. connect turns a VpnConnectionConfig
 * into a WireGuard Config and raises the tunnel, disconnect lowers it, and isConnected asks the
 * backend for its state. Every gateway instance shares the lazily built backend and the single
 * tunnel object kept in the companion, so calls from different gateways act on the same tunnel.
 * Each backend call runs on Dispatchers.IO and is logged through DiagnosticLogStore.
 */
package com.example.vpnservice.data

import android.content.Context
import com.example.vpnservice.model.allowedIps
import com.example.vpnservice.model.clientAddress
import com.example.vpnservice.model.dnsServers
import com.example.vpnservice.model.endpoint
import com.example.vpnservice.model.mtu
import com.example.vpnservice.model.peerPublicKey
import com.example.vpnservice.model.persistentKeepaliveSeconds
import com.example.vpnservice.model.privateKey
import com.example.vpnservice.model.VpnConnectionConfig
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetAddresses
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WireGuardVpnGateway(
    context: Context
) : VpnGateway {
    /**
     * The shared backend is built from the application context, so it holds no reference to
     * whatever context created the first gateway.
     */
    private val appContext = context.applicationContext

    /**
     * Double-checked lock on the companion, where sharedBackend lives, so every gateway in the
     * process reuses one GoBackend.
     */
    private fun backend(): GoBackend = sharedBackend ?: synchronized(Companion) {
        sharedBackend ?: GoBackend(appContext).also { sharedBackend = it }
    }

    override suspend fun connect(config: VpnConnectionConfig) = withContext(Dispatchers.IO) {
        DiagnosticLogStore.d(
            TAG,
            "connect session=${config.sessionId} server=${config.serverId} endpoint=${config.endpoint} mtu=${config.mtu ?: VPN_MTU}"
        )
        // The config is converted before setState runs, so a key, address or endpoint that fails
        // to parse throws out of connect and leaves the tunnel state unchanged.
        backend().setState(sharedTunnel, Tunnel.State.UP, config.toWireGuardConfig())
        DiagnosticLogStore.d(TAG, "setState UP completed for ${config.serverId}")
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        DiagnosticLogStore.d(TAG, "disconnect requested")
        // No config is needed to lower the tunnel; the shared tunnel object alone tells the
        // backend which tunnel to stop.
        backend().setState(sharedTunnel, Tunnel.State.DOWN, null)
        DiagnosticLogStore.d(TAG, "setState DOWN completed")
    }

    override suspend fun isConnected(): Boolean = withContext(Dispatchers.IO) {
        (backend().getState(sharedTunnel) == Tunnel.State.UP).also { connected ->
            DiagnosticLogStore.d(TAG, "isConnected=$connected")
        }
    }

    /**
     * When mtu is null it falls back to VPN_MTU; for example, mtu=null gives setMtu(1280).
     */
    private fun VpnConnectionConfig.toWireGuardConfig(): Config {
        val interfaceBuilder = Interface.Builder()
            .parsePrivateKey(privateKey)
            .setMtu(mtu ?: VPN_MTU)
            .addAddress(InetNetwork.parse(clientAddress))

        // An empty dnsServers list adds no DNS server; each entry must parse as a single address.
        dnsServers.forEach { dns ->
            interfaceBuilder.addDnsServer(InetAddresses.parse(dns))
        }

        val peerBuilder = Peer.Builder()
            .parsePublicKey(peerPublicKey)
            .parseEndpoint(endpoint)
            .setPersistentKeepalive(persistentKeepaliveSeconds)

        allowedIps.forEach { allowedIp ->
            peerBuilder.addAllowedIp(InetNetwork.parse(allowedIp))
        }

        return Config.Builder()
            .setInterface(interfaceBuilder.build())
            .addPeer(peerBuilder.build())
            .build()
    }

    /**
     * onStateChange keeps no state, so isConnected always asks the backend instead.
     */
    private class AppTunnel : Tunnel {
        override fun getName(): String = "vpnservice"

        override fun onStateChange(newState: Tunnel.State) {
            // State changes are not tracked here.
        }
    }

    private companion object {
        private const val TAG = "AcmeVpnWG"
        private const val VPN_MTU = 1280
        @Volatile
        private var sharedBackend: GoBackend? = null
        /**
         * One tunnel object for the whole process; its fixed name identifies the tunnel to the
         * backend.
         */
        private val sharedTunnel = AppTunnel()
    }
}
