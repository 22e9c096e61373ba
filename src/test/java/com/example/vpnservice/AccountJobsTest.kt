/*
 * Drives MainActivity under Robolectric against BackendStandIn. It asserts on the visible texts,
 * on what SessionStateStore holds and on the intent sent to open the website. Each test starts
 * from freshApp, so stores and the view model factory begin empty and nothing carries over between
 * tests. waitForText polls up to 15 seconds for each text to appear.
 */
package com.example.vpnservice

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.vpnservice.data.SessionStateStore
import com.example.vpnservice.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Refresh, server choice, Premium by promo code and the website, as a new user meets them. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule only gives access
     * to its Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = freshApp()

    @Test
    fun refreshShowsUnavailableBackendThenServersAndRules() {
        // The backend is stopped before launch so the first load fails. finally restarts it even
        // if a wait fails, since the refresh below and later tests need it.
        BackendStandIn.stop()
        try {
            ActivityScenario.launch(MainActivity::class.java)
            compose.waitForText("Сервер управления сейчас недоступен.")
            compose.waitForText("Ошибка: ")
        } finally {
            BackendStandIn.start()
        }

        // With the backend back, a refresh must replace the error with the loaded data.
        compose.onNodeWithText("Обновить").performClick()

        compose.waitForText("Время бесплатной сессии: 60 минут.")
        // The whitelist-capable server comes first in the list but is never the default choice.
        compose.waitForText("Сервер: RU Москва")
        compose.waitForText("CIDR: 77.88.0.0/18")
        assertFalse(compose.screenTexts().any { it.startsWith("Ошибка") })
    }

    @Test
    fun tappingServerSelectsAndStoresIt() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Сервер: RU Москва")

        // A substring match is used because the row text also carries the selection marker and the
        // availability.
        compose.onNodeWithText("NL Амстердам", substring = true).performClick()

        compose.waitForText("Сервер: NL Амстердам")
        // This checks that the choice reaches the store, not only the screen.
        assertEquals("nl-ams-1", SessionStateStore.getInstance(app).current().selectedServerId)
    }

    @Test
    fun acceptedPromoCodeMakesAppPremiumWithPremiumServers() {
        BackendStandIn.acceptPromoCode("SPRING-2026")
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Сервер: RU Москва")

        // The surrounding spaces are typed on purpose; a successful activation shows they are
        // tolerated.
        compose.onNodeWithText("Промокод Premium").performTextInput("  SPRING-2026 ")
        compose.onNodeWithText("Активировать").performClick()

        compose.waitForText("Premium активирован по промокоду. Теперь доступны все серверы.")
        compose.waitForText("Тариф: Premium")
        compose.waitForText("Подписка: ACTIVE")
        // The disabled premium server is skipped for the first enabled one.
        compose.waitForText("Сервер: DE Франкфурт")
    }

    @Test
    fun blankOrRefusedPromoCodeLeavesAppFree() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Сервер: RU Москва")

        // An empty field goes first, then a code BackendStandIn does not accept. Both must leave
        // the plan free.
        compose.onNodeWithText("Активировать").performClick()
        compose.waitForText("Введите промокод для активации Premium.")

        compose.onNodeWithText("Промокод Premium").performTextInput("NOT-SOLD")
        compose.onNodeWithText("Активировать").performClick()
        compose.waitForText("Не удалось активировать Premium по промокоду.")
        compose.waitForText("Ошибка: Promo code is not accepted")
        compose.waitForText("Тариф: Бесплатный")
    }

    @Test
    fun websiteButtonOpensCheckoutPageWithDeviceIdentity() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Сервер: RU Москва")

        compose.onNodeWithText("Перейти на сайт").performClick()

        // Robolectric records started activities instead of running them, so the intent can be
        // inspected here.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val page = intent.data!!
        assertEquals("/premium", page.path)
        val expected = listOf(
            "deviceId", "installationId", "deviceFingerprint", "platform", "appVersion", "brand", "model", "androidVersion",
        )
        // The names are compared as a list, so the order and count of the query parameters matter
        // too.
        assertEquals(expected, page.queryParameterNames.toList())
        assertEquals("android", page.getQueryParameter("platform"))
    }

    @Test
    fun websiteButtonWithNothingToOpenPageShowsMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves. This sends the button into its catch branch.
        shadowOf(app).checkActivities(true)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Сервер: RU Москва")

        compose.onNodeWithText("Перейти на сайт").performClick()

        compose.waitForText("Не удалось открыть сайт оплаты Premium.")
    }
}
