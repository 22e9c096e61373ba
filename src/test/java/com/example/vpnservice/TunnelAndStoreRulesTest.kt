/*
 * Checks ProtocolAwareVpnGateway and its two gateways against the stub GoBackends, then
 * SessionStateStore's stored snapshot. config() builds a complete VpnConnectionConfig with a fresh
 * key pair on every call, and any field a test changes goes through its parameters. connected()
 * reports the two tunnels as [WireGuard, AmneziaWG], which is the order every assertEquals here
 * expects.
 */
package com.example.vpnservice

import android.content.Context
import com.example.vpnservice.data.AmneziaWgVpnGateway
import com.example.vpnservice.data.ProtocolAwareVpnGateway
import com.example.vpnservice.data.SessionSnapshot
import com.example.vpnservice.data.SessionStateStore
import com.example.vpnservice.data.WireGuardVpnGateway
import com.example.vpnservice.model.AccessTier
import com.example.vpnservice.model.AmneziaTransportSettings
import com.example.vpnservice.model.ConnectionState
import com.example.vpnservice.model.RoutingProfile
import com.example.vpnservice.model.TransportConfig
import com.example.vpnservice.model.VpnConnectionConfig
import com.example.vpnservice.model.VpnProtocol
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tunnel gateways' rules, and SessionStateStore's. */
@RunWith(RobolectricTestRunner::class)
class TunnelAndStoreRulesTest {
    private val gateway = ProtocolAwareVpnGateway(app)

    @Before
    fun setUp() = freshApp()

    private fun config(
        protocol: VpnProtocol,
        privateKey: String = KeyPair().privateKey.toBase64(),
        amnezia: AmneziaTransportSettings? = null,
    ) = VpnConnectionConfig(
        sessionId = "ses-test",
        accessTier = AccessTier.FREE,
        expiresAtEpochSeconds = null,
        serverId = "srv",
        transport = TransportConfig(
            protocol = protocol,
            endpoint = "127.0.0.1:51820",
            privateKey = privateKey,
            clientAddress = "10.66.0.2/32",
            dnsServers = listOf("10.66.0.1"),
            peerPublicKey = KeyPair().publicKey.toBase64(),
            allowedIps = listOf("0.0.0.0/0"),
            persistentKeepaliveSeconds = 25,
            amneziaSettings = amnezia,
        ),
        routingProfile = RoutingProfile(),
    )

    private fun connected() = runBlocking {
        listOf(WireGuardVpnGateway(app).isConnected(), AmneziaWgVpnGateway(app).isConnected())
    }

    @Test
    fun protocolPicksTheGatewayAndDisconnectDropsBoth() = runBlocking {
        gateway.connect(config(VpnProtocol.AMNEZIAWG))
        assertEquals(listOf(false, true), connected())

        gateway.connect(config(VpnProtocol.WIREGUARD))
        // Connecting over WireGuard leaves the AmneziaWG tunnel up, so both report true; only
        // disconnect() takes both down.
        assertEquals(listOf(true, true), connected())

        gateway.disconnect()
        assertEquals(listOf(false, false), connected())
        assertFalse(gateway.isConnected())
    }

    @Test
    fun badKeyFailsConnectBeforeTunnelStateChanges() {
        // VpnProtocol.entries covers every protocol, each with the same unparsable key. The final
        // check shows that the failed connects raised neither tunnel.
        for (protocol in VpnProtocol.entries) {
            assertThrows(Exception::class.java) { runBlocking { gateway.connect(config(protocol, privateKey = "not-a-key")) } }
        }
        assertEquals(listOf(false, false), connected())
    }

    @Test
    fun amneziaValuesAreAppliedOnlyWhenSet() = runBlocking {
        // Only three of the Amnezia values are set, so the applied map must hold exactly Jc, Jmax
        // and H1, each turned into a string.
        gateway.connect(config(VpnProtocol.AMNEZIAWG, amnezia = AmneziaTransportSettings(jc = 4, jMax = 70, h1 = "7")))

        // get(null) reads a static field, which lets the test see the single backend the gateway
        // raised its tunnel on.
        val backend = AmneziaWgVpnGateway::class.java.getDeclaredField("sharedBackend")
            .apply { isAccessible = true }.get(null) as GoBackend
        assertEquals(mapOf("Jc" to "4", "Jmax" to "70", "H1" to "7"), backend.currentConfig!!.`interface`.amneziaValues)
    }

    @Test
    fun storedSessionIsReadBackAndDisconnectKeepsSelection() {
        val store = SessionStateStore.getInstance(app)
        // Arguments in order: tier, session id, server id, title, ping 42 ms, end at epoch second
        // 2 000, 600 seconds left. markDisconnected then lowers the time left to 550 and leaves a
        // message.
        store.markConnected(AccessTier.FREE, "ses-1", "nl-ams-1", "NL Амстердам", 42, 2_000, 600)
        store.markDisconnected(AccessTier.FREE, 550, "VPN отключён.")
        freshApp()

        // Only four fields are set here, so every other field, including the session id, ping and
        // end time, must match SessionSnapshot's defaults after the disconnect and freshApp().
        val expected = SessionSnapshot(
            selectedServerId = "nl-ams-1",
            selectedServerTitle = "NL Амстердам",
            freeSessionRemainingSeconds = 550,
            pendingMessage = "VPN отключён.",
        )
        assertEquals(expected, SessionStateStore.getInstance(app).current())
    }

    @Test
    fun unknownStoredNamesFallBack() {
        // Writes names that no enum has straight into the store's preferences file. commit()
        // writes synchronously, so the next read sees them; the read must then fall back to FREE
        // and DISCONNECTED instead of throwing.
        app.getSharedPreferences("vpn_session_state", Context.MODE_PRIVATE).edit()
            .putString("access_tier", "GOLD")
            .putString("connection_state", "PAUSED")
            .commit()

        val snapshot = SessionStateStore.getInstance(app).current()
        assertEquals(AccessTier.FREE, snapshot.accessTier)
        assertEquals(ConnectionState.DISCONNECTED, snapshot.connectionState)
    }
}
