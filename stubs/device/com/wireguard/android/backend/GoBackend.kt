/*
 * Stand-in for the tunnel device: replaces only the GoBackend class of the served
 * com.wireguard.android:tunnel library, whose real one needs Android's TUN device and a native
 * library built for Android. It keeps the state of the tunnel it was given and its config, and
 * nothing more; the library's own Config and Tunnel classes are used as they are.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(context: Context) {
    private var currentTunnel: Tunnel? = null

    /** The config the current tunnel was raised with; null while no tunnel is up. */
    var currentConfig: Config? = null
        private set

    /** UP needs a config; any other state takes the tunnel down. */
    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        // TOGGLE never raises a down tunnel here; the library's GoBackend flips state.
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
