/*
 * Exactly three connection states; none of them stands for failure or disconnecting.
 */
package com.example.vpnservice.model

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
