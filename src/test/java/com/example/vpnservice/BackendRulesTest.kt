/*
 * Calls HttpBackendApi directly against the running BackendStandIn, with no screen involved. It
 * checks the parsed config fields per server, the exception messages of refused calls, and both of
 * ConnectivityProbe's outcomes. Two of the tests begin from a newly registered device, so one
 * test's grants do not carry into another.
 */
package com.example.vpnservice

import com.example.vpnservice.data.ConnectivityProbe
import com.example.vpnservice.data.HttpBackendApi
import com.example.vpnservice.model.AccessTier
import com.example.vpnservice.model.AmneziaTransportSettings
import com.example.vpnservice.model.DeviceIdentityPayload
import com.example.vpnservice.model.RoutingMode
import com.example.vpnservice.model.VpnProtocol
import com.example.vpnservice.model.WhitelistRuleType
import com.example.vpnservice.model.amneziaSettings
import com.example.vpnservice.model.mtu
import com.example.vpnservice.model.persistentKeepaliveSeconds
import com.example.vpnservice.model.protocol
import com.example.vpnservice.model.routingMode
import com.example.vpnservice.model.whitelistRules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** HttpBackendApi's parsing and error mapping, and the connectivity probe. */
@RunWith(RobolectricTestRunner::class)
class BackendRulesTest {
    /**
     * The api is built once per test instance. freshApp in setUp starts the backend before any
     * call is made.
     */
    private val api = HttpBackendApi(BuildConfig.BACKEND_BASE_URL)

    @Before
    fun setUp() = freshApp()

    /**
     * A random installation id registers a new device each time. It then requests a rewarded
     * session before any config is fetched.
     */
    private fun newFreeDevice(): String = runBlocking {
        val identity = DeviceIdentityPayload(UUID.randomUUID().toString(), "fingerprint", null, null, null)
        api.registerDevice(identity, BuildConfig.VERSION_NAME).deviceId.also { api.requestRewardedSession(it) }
    }

    @Test
    fun configIsParsedPerProtocolWithRoutingAndExpiry() = runBlocking {
        val deviceId = newFreeDevice()

        val amnezia = api.fetchVpnConfig(deviceId, "nl-ams-1")
        assertEquals(VpnProtocol.AMNEZIAWG, amnezia.protocol)
        assertEquals(
            AmneziaTransportSettings(jc = 4, jMin = 40, jMax = 70, s1 = 15, s2 = 20, h1 = "1106457265", h2 = "249455488", h3 = "1209847463", h4 = "1646644382"),
            amnezia.amneziaSettings,
        )
        assertEquals(1280, amnezia.mtu)
        assertEquals(RoutingMode.ROUTE_VIA_RU, amnezia.routingMode)
        assertEquals(WhitelistRuleType.CIDR, amnezia.whitelistRules.single { it.id == "yandex-net" }.type)
        assertEquals(AccessTier.FREE, amnezia.accessTier)
        // The free config expires about an hour ahead. The 100-second slack covers the time spent
        // between the request and this line.
        val secondsLeft = amnezia.expiresAtEpochSeconds!! - System.currentTimeMillis() / 1000
        assertTrue(secondsLeft in 3500..3600)

        // The WireGuard server carries no Amnezia settings and no MTU, only a keepalive.
        val wireGuard = api.fetchVpnConfig(deviceId, "ru-msk-1")
        assertEquals(VpnProtocol.WIREGUARD, wireGuard.protocol)
        assertNull(wireGuard.amneziaSettings)
        assertNull(wireGuard.mtu)
        assertEquals(25, wireGuard.persistentKeepaliveSeconds)
    }

    @Test
    fun refusalsCarryTheBackendsError() {
        val deviceId = newFreeDevice()

        // assertThrows takes a plain block, so runBlocking bridges the suspend call. The returned
        // message is compared with the backend's error text.
        fun refusal(call: suspend () -> Any) = assertThrows(IllegalStateException::class.java) { runBlocking { call() } }.message
        assertEquals("Unknown device", refusal { api.fetchServers("dev-unknown") })
        assertEquals("Server requires Premium", refusal { api.fetchVpnConfig(deviceId, "de-fra-1") })
        // A Premium-only server and an unavailable server each get their own message.
        assertEquals("Server unavailable", refusal { api.fetchVpnConfig(deviceId, "us-nyc-1") })
        assertEquals("Unknown session", refusal { api.closeVpnSession("ses-unknown") })
    }

    @Test
    fun probeSucceedsThroughBackendAndFailsWithoutThrowing() = runBlocking {
        val reached = ConnectivityProbe(BuildConfig.BACKEND_BASE_URL).run()
        assertTrue(reached.isSuccess)
        assertNotNull(reached.latencyMs)

        // With this base URL every attempt throws, and run still returns a failed result after
        // three attempts.
        val unreachable = ConnectivityProbe("http://127.0.0.1:9").run()
        assertFalse(unreachable.isSuccess)
        assertEquals("Трафик через VPN не проходит", unreachable.title)
        assertEquals("Попыток: 3, последний ответ: нет ответа", unreachable.details)
    }
}
