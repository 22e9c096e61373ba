/*
 * Launches MainActivity once and checks in order that the first permission request is for
 * notifications only, then that the loaded main screen holds the expected labels. Finally it saves
 * the drawn window as a PNG.
 */
package com.example.vpnservice

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start, as the README's start command runs it: MainActivity under Robolectric against
 * the backend stand-in. It prints the texts of the main screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = freshApp()

    @Test
    fun startShowsMainScreenWithServersAfterAskingForNotifications() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // lastRequestedPermission is Robolectric's record of the activity's permission
            // request; no prompt is shown.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        }
        compose.waitForText("RU Москва")
        compose.waitForText("Время бесплатной сессии: 60 минут.")

        val texts = compose.screenTexts()
        println(texts.joinToString("\n", prefix = "--- main screen ---\n", postfix = "\n-------------------"))
        // containsAll ignores order and extra texts, so only the presence of these labels is
        // checked.
        assertTrue(texts.containsAll(listOf("BrightHarbor", "Обновить", "Старт", "Перейти на сайт", "Промокод Premium")))

        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument has no effect. The path is relative to the
            // working directory, and opening the stream fails if the target folder does not exist.
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
