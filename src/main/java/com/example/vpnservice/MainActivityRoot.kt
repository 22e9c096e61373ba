/*
 * Binds the activity's view model to the VpnApp screen. uiState is collected as Compose state, so
 * each new state recomposes VpnApp, and every button is routed to a view model action. Connecting
 * first passes through the system VPN consent when it is still missing, using a launcher
 * remembered across recompositions.
 */
package com.example.vpnservice

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.vpnservice.ui.VpnApp
import com.example.vpnservice.ui.VpnAppActivatePremium
import com.example.vpnservice.ui.VpnAppDisconnect
import com.example.vpnservice.ui.VpnAppRefresh
import com.example.vpnservice.ui.VpnAppSelectServer
import com.example.vpnservice.ui.VpnViewModel

/**
 * The activity's screen: its VpnViewModel drives VpnApp. "Старт" asks for the VPN consent first
 * when the system has not given it yet, and connects once it is granted.
 */
@Composable
fun MainActivityRoot() {
    val viewModel: VpnViewModel = viewModel()
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Only RESULT_OK connects; a refused or dismissed consent makes no call at all.
    val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) viewModel.connect()
    }

    // VpnService.prepare returns an Intent while consent is missing and null once it is given.
    // After a launch, the let yields Unit, which is not null, so the elvis connects directly only
    // in the null case.
    VpnApp(
        state = state,
        onRefresh = VpnAppRefresh(viewModel),
        onConnect = { VpnService.prepare(context)?.let(vpnConsent::launch) ?: viewModel.connect() },
        onDisconnect = VpnAppDisconnect(viewModel),
        onSelectServer = VpnAppSelectServer(viewModel),
        onActivatePremium = VpnAppActivatePremium(viewModel),
    )
}
