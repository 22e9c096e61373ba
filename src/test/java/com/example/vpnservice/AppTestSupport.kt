package com.example.vpnservice

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.vpnservice.data.AmneziaWgVpnGateway
import com.example.vpnservice.data.DeviceIdentityStore
import com.example.vpnservice.data.SessionStateStore
import com.example.vpnservice.data.VpnSessionForegroundService
import com.example.vpnservice.data.WireGuardVpnGateway
import com.example.vpnservice.stubs.BackendStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Every test gets a fresh Application, so the process-wide singletons that would hold on to an
 * earlier test's one (the app's stores and tunnels, androidx's view model factory) are dropped
 * before it; the backend stand-in is started once.
 */
fun freshApp() {
    BackendStandIn.start()
    listOf(
        SessionStateStore::class.java to "instance",
        DeviceIdentityStore::class.java to "instance",
        WireGuardVpnGateway::class.java to "sharedBackend",
        AmneziaWgVpnGateway::class.java to "sharedBackend",
        ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
    ).forEach { (owner, name) ->
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

fun ComposeTestRule.waitForText(text: String) {
    runCatching {
        // Matching is by substring, so a fragment of a longer line passes. The wait fails after 15
        // s.
        waitUntil(15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }.onFailure { throw AssertionError("\"$text\" is not on the screen: ${screenTexts()}", it) }
}

/** The texts of the screen, top to bottom, as a person reads them. */
fun ComposeTestRule.screenTexts(): List<String> {
    // Pre-order walk over the unmerged tree, so a button's label shows as its own entry. Editable
    // field text is included.
    fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::collect)
    return collect(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/**
 * Plays Android's part for the session service: each intent the app sent to it is delivered to
 * one running instance, as the system would.
 */
class SessionServiceHost {
    private var controller: ServiceController<VpnSessionForegroundService>? = null

    fun deliverStartedIntents() {
        while (true) {
            // Drains every queued start intent and returns once none are left.
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            val running = controller
                ?: Robolectric.buildService(VpnSessionForegroundService::class.java, intent).create()
            controller = running
            running.withIntent(intent).startCommand(0, 1)
        }
    }
}
