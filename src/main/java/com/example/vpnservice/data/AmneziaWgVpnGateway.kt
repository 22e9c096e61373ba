/*
 * Implements VpnGateway on top of the AmneziaWG Go backend. connect turns a VpnConnectionConfig
 * into an AmneziaWG Config and sets the app tunnel UP, disconnect sets it DOWN, and isConnected
 * compares the backend state with UP. The backend and the tunnel object live in the companion, so
 * every instance in the process drives the same single tunnel. All backend calls run on
 * Dispatchers.IO and are logged through DiagnosticLogStore.
 */
package com.example.vpnservice.data

import android.content.Context
import com.example.vpnservice.model.allowedIps
import com.example.vpnservice.model.amneziaSettings
import com.example.vpnservice.model.clientAddress
import com.example.vpnservice.model.dnsServers
import com.example.vpnservice.model.endpoint
import com.example.vpnservice.model.mtu
import com.example.vpnservice.model.peerPublicKey
import com.example.vpnservice.model.persistentKeepaliveSeconds
import com.example.vpnservice.model.privateKey
import com.example.vpnservice.model.VpnConnectionConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.InetAddresses
import org.amnezia.awg.config.InetNetwork
import org.amnezia.awg.config.Interface
import org.amnezia.awg.config.Peer

class AmneziaWgVpnGateway(
    context: Context
) : VpnGateway {
    /**
     * The application context is kept so the process-wide backend does not hold a short-lived
     * caller context such as an activity.
     */
    private val appContext = context.applicationContext

    /**
     * Double-checked lazy init: one GoBackend per process is shared by every gateway instance,
     * because sharedBackend lives in the companion and the lock is taken on the companion.
     */
    private fun backend(): GoBackend =
        sharedBackend ?: synchronized(Companion) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating a backend.
            sharedBackend ?: GoBackend(
                appContext,
                NoopTunnelActionHandler()
            ).also { sharedBackend = it }
        }

    override suspend fun connect(config: VpnConnectionConfig) = withContext(Dispatchers.IO) {
        DiagnosticLogStore.d(
            TAG,
            "connect session=${config.sessionId} server=${config.serverId} endpoint=${config.endpoint} mtu=${config.mtu ?: DEFAULT_MTU}"
        )
        // toAmneziaConfig is evaluated before setState, so a bad key, address, DNS entry or
        // endpoint throws before the backend is touched; a missing MTU becomes 1280 both here and
        // in the log above.
        backend().setState(sharedTunnel, Tunnel.State.UP, config.toAmneziaConfig())
        DiagnosticLogStore.d(TAG, "setState UP completed for ${config.serverId}")
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        DiagnosticLogStore.d(TAG, "disconnect requested")
        // Bringing the tunnel DOWN needs no configuration, so null is passed.
        backend().setState(sharedTunnel, Tunnel.State.DOWN, null)
        DiagnosticLogStore.d(TAG, "setState DOWN completed")
    }

    override suspend fun isConnected(): Boolean = withContext(Dispatchers.IO) {
        (backend().getState(sharedTunnel) == Tunnel.State.UP).also { isConnected ->
            DiagnosticLogStore.d(TAG, "isConnected=$isConnected")
        }
    }

    private fun VpnConnectionConfig.toAmneziaConfig(): Config {
        val iface = Interface.Builder()
            .parsePrivateKey(privateKey)
            .setMtu(mtu ?: DEFAULT_MTU)
            .apply {
                addAddress(InetNetwork.parse(clientAddress))
                dnsServers.forEach { dns -> addDnsServer(InetAddresses.parse(dns)) }
                amneziaSettings?.let { settings ->
                    settings.jc?.let(::setJunkPacketCount)
                    settings.jMin?.let(::setJunkPacketMinSize)
                    settings.jMax?.let(::setJunkPacketMaxSize)
                    settings.s1?.let(::setInitPacketJunkSize)
                    settings.s2?.let(::setResponsePacketJunkSize)
                    settings.s3?.let(::setCookieReplyPacketJunkSize)
                    settings.s4?.let(::setTransportPacketJunkSize)
                    settings.h1?.let(::setInitPacketMagicHeader)
                    settings.h2?.let(::setResponsePacketMagicHeader)
                    settings.h3?.let(::setUnderloadPacketMagicHeader)
                    settings.h4?.let(::setTransportPacketMagicHeader)
                    settings.i1?.let(::setSpecialJunkI1)
                }
            }
            .build()

        val peer = Peer.Builder()
            .parsePublicKey(peerPublicKey)
            .parseEndpoint(endpoint)
            .setPersistentKeepalive(persistentKeepaliveSeconds)
            .apply {
                allowedIps.forEach { cidr -> addAllowedIp(InetNetwork.parse(cidr)) }
            }
            .build()

        return Config.Builder()
            .setInterface(iface)
            .addPeer(peer)
            .build()
    }

    /**
     * Fixed tunnel identity handed to the backend; state changes are ignored, so the gateway
     * learns the state only by asking getState.
     */
    private class AppTunnel : Tunnel {
        override fun getName(): String = "vpnservice"

        override fun onStateChange(newState: Tunnel.State) = Unit

        override fun isIpv4ResolutionPreferred(): Boolean = false

        override fun isMetered(): Boolean = false
    }

    private companion object {
        const val DEFAULT_MTU = 1280
        const val TAG = "DigitalSolutionsAWG"

        @Volatile
        private var sharedBackend: GoBackend? = null
        /**
         * A single tunnel instance, so connect, disconnect and isConnected all refer to the same
         * tunnel the backend tracks.
         */
        private val sharedTunnel = AppTunnel()
    }
}
