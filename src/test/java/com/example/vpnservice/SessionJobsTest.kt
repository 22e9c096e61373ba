package com.example.vpnservice

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.vpnservice.data.AmneziaWgVpnGateway
import com.example.vpnservice.data.SessionStateStore
import com.example.vpnservice.data.VpnSessionForegroundService
import com.example.vpnservice.data.WireGuardVpnGateway
import com.example.vpnservice.model.AccessTier
import com.example.vpnservice.model.ConnectionState
import com.example.vpnservice.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Connect, disconnect and reopening the app, as a new user meets them. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    /**
     * An empty rule launches nothing, so each test starts MainActivity itself and the rule reads
     * whatever the scenario shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val serviceHost = SessionServiceHost()
    /**
     * A getter, so each read looks up the NotificationManager shadow again instead of keeping one
     * from construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = freshApp()

    /** "Старт" asks for the VPN consent first; the person grants it. */
    private fun pressStartAndConsent(scenario: ActivityScenario<MainActivity>) {
        compose.onNodeWithText("Старт").performClick()
        // Robolectric only records the consent activity that Старт starts for a result, so the
        // test takes it and answers RESULT_OK itself; if Старт started nothing for a result,
        // consent is null and this fails.
        scenario.onActivity { activity ->
            val consent = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        }
    }

    private fun connectTo(serverTitle: String) {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The default server's title shows once the server list has loaded, so it is safe to click
        // a row.
        compose.waitForText("Сервер: RU Москва")
        // The match is on a substring because a row shows more after the title and its opening
        // parenthesis.
        compose.onNodeWithText("$serverTitle (", substring = true).performClick()
        pressStartAndConsent(scenario)
        compose.waitForText("Подключено. Бесплатная сессия на 60 минут активна.")
        compose.waitForText("Пинг: ")
    }

    @Test
    fun startConnectsFreeDeviceThroughWireGuardServer() {
        connectTo("RU Москва")

        compose.waitForText("Состояние: Подключено")
        compose.waitForText("Сервер: RU Москва")
        compose.waitForText("Бесплатное время: ")
        compose.waitForText("Проверка: Трафик через VPN проходит")
        assertTrue(SessionStateStore.getInstance(app).current().freeSessionRemainingSeconds!! in 3500..3600)
        assertTrue(runBlocking { WireGuardVpnGateway(app).isConnected() })
        assertFalse(runBlocking { AmneziaWgVpnGateway(app).isConnected() })
    }

    @Test
    fun startConnectsFreeDeviceThroughAmneziaWgServer() {
        connectTo("NL Амстердам")

        compose.waitForText("Сервер: NL Амстердам")
        compose.waitForText("Проверка: Трафик через VPN проходит")
        assertTrue(runBlocking { AmneziaWgVpnGateway(app).isConnected() })
        assertFalse(runBlocking { WireGuardVpnGateway(app).isConnected() })
    }

    @Test
    fun refusedSessionShowsFailureAndStaysDisconnected() {
        // With 0 the grant ends at now(), and openSession only keeps an end that is later than
        // now(), so the session is refused with 403 "Free session expired". The screen shows that
        // message after "Ошибка: ".
        BackendStandIn.grantSeconds = 0
        try {
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            compose.waitForText("Сервер: RU Москва")
            pressStartAndConsent(scenario)

            compose.waitForText("Не удалось подключиться. Проверьте сервер управления и повторите попытку.")
            compose.waitForText("Ошибка: Free session expired")
            compose.waitForText("Состояние: Отключено")
        } finally {
            // Restores the default hour, because later tests share the object.
            BackendStandIn.grantSeconds = 60 * 60L
        }
    }

    @Test
    fun startUsesServerTheNewGrantAllows() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Сервер: RU Москва")
        BackendStandIn.setServerEnabled("ru-msk-1", false)
        try {
            pressStartAndConsent(scenario)

            compose.waitForText("Подключено. Бесплатная сессия на 60 минут активна.")
            compose.waitForText("Сервер: NL Амстердам")
            assertEquals("nl-ams-1", SessionStateStore.getInstance(app).current().selectedServerId)
            assertTrue(runBlocking { AmneziaWgVpnGateway(app).isConnected() })
        } finally {
            BackendStandIn.setServerEnabled("ru-msk-1", true)
        }
    }

    @Test
    fun disconnectEndsSessionThroughService() {
        connectTo("RU Москва")
        serviceHost.deliverStartedIntents()
        assertEquals(1, notifications.allNotifications.size)
        val sessionId = SessionStateStore.getInstance(app).current().sessionId!!
        assertTrue(BackendStandIn.isSessionOpen(sessionId))

        compose.onNodeWithText("Стоп").performClick()
        compose.waitForIdle()
        serviceHost.deliverStartedIntents()

        compose.waitForText("VPN отключён.")
        compose.waitForText("Состояние: Отключено")
        compose.waitForText("Бесплатное время: ")
        val stored = SessionStateStore.getInstance(app).current()
        // Stopping keeps the unused free time, still within the 3600-second grant less the run
        // time, and keeps the selected server.
        assertTrue(stored.freeSessionRemainingSeconds!! in 3500..3600)
        assertNull(stored.pendingMessage)
        assertEquals("ru-msk-1", stored.selectedServerId)
        assertFalse(BackendStandIn.isSessionOpen(sessionId))
        assertFalse(runBlocking { WireGuardVpnGateway(app).isConnected() })
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun reopenRestoresStoredSessionAndDropsDeadTunnel() {
        // The stored session claims CONNECTED with 600 seconds left. The screen shows 600 / 60 =
        // 10 min, but the fresh app has no tunnel up, so the state drops to DISCONNECTED and the
        // foreground service is stopped.
        val nowSeconds = System.currentTimeMillis() / 1000
        SessionStateStore.getInstance(app).markConnected(
            accessTier = AccessTier.FREE,
            sessionId = "ses-earlier",
            serverId = "nl-ams-1",
            serverTitle = "NL Амстердам",
            selectedServerPingMs = 42,
            freeSessionEndsAtEpochSeconds = nowSeconds + 600,
            freeSessionRemainingSeconds = 600,
        )

        ActivityScenario.launch(MainActivity::class.java)

        compose.waitForText("Время бесплатной сессии: 60 минут.")
        compose.waitForText("Состояние: Отключено")
        compose.waitForText("Сервер: NL Амстердам")
        compose.waitForText("Бесплатное время: 10 мин")
        assertEquals(ConnectionState.DISCONNECTED, SessionStateStore.getInstance(app).current().connectionState)
        assertEquals(
            VpnSessionForegroundService::class.java.name,
            shadowOf(app).nextStoppedService.component!!.className,
        )
    }
}
