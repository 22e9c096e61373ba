/*
 * Stand-in for the AmneziaWG library's tunnel device (org.amnezia.awg.backend), which is not
 * served and needs Android's TUN device and a native library: only the members that
 * AmneziaWgVpnGateway calls. GoBackend keeps the state of the tunnel it was given and its config,
 * and nothing more.
 */
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    fun isIpv4ResolutionPreferred(): Boolean

    fun isMetered(): Boolean

    enum class State { DOWN, UP }
}

/** What the device asks of the app while a tunnel runs. */
interface TunnelActionHandler

class NoopTunnelActionHandler : TunnelActionHandler

class GoBackend(context: Context, tunnelActionHandler: TunnelActionHandler) {
    private var currentTunnel: Tunnel? = null

    /** The config the current tunnel was raised with; null while no tunnel is up. */
    var currentConfig: Config? = null
        private set

    /** UP needs a config; DOWN takes the tunnel down. */
    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            currentConfig = requireNotNull(config) { "UP needs a config" }
            currentTunnel = tunnel
        } else if (tunnel == currentTunnel) {
            currentTunnel = null
            currentConfig = null
        }
        return getState(tunnel)
    }

    @Synchronized
    fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel == currentTunnel) Tunnel.State.UP else Tunnel.State.DOWN
}
