/*
 * Lays out the main screen as one LazyColumn: a brand row, a status block read straight from
 * UiState, refresh and start/stop buttons, promo code entry, the Premium banner, then the server
 * and whitelist lists. Apart from the typed promo code, the screen holds no state of its own.
 * Every button calls one of the lambdas passed in, and a tapped server reports only its id.
 * WebsitePromoBanner fetches the view model itself instead of receiving callbacks.
 */
package com.example.vpnservice.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.vpnservice.model.AccessTier
import com.example.vpnservice.model.ConnectionState
import com.example.vpnservice.model.ServerNode
import com.example.vpnservice.model.UiState

/**
 * The main screen. It shows what UiState holds and hands each action on to the view model
 * through the function references it is given.
 */
@Composable
fun VpnApp(
    state: UiState,
    onRefresh: () -> Any?,
    onConnect: () -> Unit,
    onDisconnect: () -> Any?,
    onSelectServer: (String) -> Any?,
    onActivatePremium: (String) -> Any?,
) {
    // rememberSaveable keeps the typed code across rotation and activity recreation. Only typing
    // changes it.
    var promoCode by rememberSaveable { mutableStateOf("") }
    // This is null when no server is selected or the selected id is not in the current list. The
    // server line then falls back to the raw id, and then to "not chosen".
    val selectedServer = state.servers.firstOrNull { it.id == state.selectedServerId }

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Row(Modifier.background(BrandColor, RoundedCornerShape(8.dp))) {
                        ComposableSingletons.brandLabel()
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Any tier other than PREMIUM reads as the free plan.
                        Text("Тариф: ${if (state.accessTier == AccessTier.PREMIUM) "Premium" else "Бесплатный"}")
                        Text("Подписка: ${state.subscriptionInfo.status}")
                        Text("Состояние: ${state.connectionState.label()}")
                        Text("Сервер: ${selectedServer?.title ?: state.selectedServerId ?: "не выбран"}")
                        // Integer division floors to whole minutes: 3599 s shows 59 min, and
                        // anything under 60 s shows 0 min.
                        state.freeSessionRemainingSeconds?.let { Text("Бесплатное время: ${it / 60} мин") }
                        state.selectedServerPingMs?.let { Text("Пинг: $it мс") }
                        state.serverProbe.message?.let { Text("Проверка: $it") }
                        state.serverProbe.error?.let { Text(it) }
                        state.message?.let { Text(it) }
                        state.errorMessage?.let { Text("Ошибка: $it", color = MaterialTheme.colorScheme.error) }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The call is wrapped in a lambda because onClick needs () -> Unit while
                        // onRefresh returns Any?. onConnect already has the right type and is
                        // passed directly.
                        OutlinedButton(onClick = { onRefresh() }, content = ComposableSingletons.refreshButtonText)
                        // Only DISCONNECTED offers Start. CONNECTING already shows Stop.
                        if (state.connectionState == ConnectionState.DISCONNECTED) {
                            Button(onClick = onConnect) { Text("Старт") }
                        } else {
                            Button(onClick = { onDisconnect() }) { Text("Стоп") }
                        }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = promoCode,
                            onValueChange = { promoCode = it },
                            label = ComposableSingletons.promoCodeLabel,
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // The code is sent exactly as typed, surrounding spaces included, and an
                        // empty field is sent too.
                        Button(onClick = { onActivatePremium(promoCode) }) { Text("Активировать") }
                    }
                }
                item(content = ComposableSingletons.websitePromoBannerItem)
                item { Text("Серверы", style = MaterialTheme.typography.titleMedium) }
                // Rows are keyed by server id. LazyColumn throws if two items share a key, so ids
                // must be unique in the list.
                items(state.servers, key = { it.id }) { server ->
                    ServerRow(server, server.id == state.selectedServerId) { onSelectServer(server.id) }
                }
                item { Text("Правила белого списка", style = MaterialTheme.typography.titleMedium) }
                // These keys share the LazyColumn's key space with the server keys above, so a
                // rule id equal to a server id would also throw.
                items(state.whitelistRules, key = { it.id }) { rule -> Text("${rule.type}: ${rule.value}") }
            }
        }
    }
}

@Composable
private fun ServerRow(server: ServerNode, selected: Boolean, onClick: () -> Unit) {
    // A disabled server shows "unavailable" instead of its tier, but its row stays clickable.
    val availability = if (server.enabled) server.tier.name else "недоступен"
    // background comes before clickable and padding in the chain, so the highlight and the click
    // area both cover the padded row.
    Text(
        text = (if (selected) "● " else "○ ") + "${server.title} ($availability)",
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) SelectedRowColor else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(8.dp),
    )
}

/**
 * Invites to buy Premium on the website; the view model's message is shown when no app can open
 * the checkout page.
 */
@Composable
fun WebsitePromoBanner() {
    // viewModel() resolves against the nearest ViewModelStoreOwner, the same one MainActivityRoot
    // uses inside the activity, so both get one VpnViewModel instance.
    val viewModel: VpnViewModel = viewModel()
    val context = LocalContext.current

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Premium: все серверы и маршрутизация без ограничения времени.")
            Button(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.premiumCheckoutUrl()))
                    try {
                        // This throws ActivityNotFoundException when nothing can handle the VIEW
                        // intent, and buySubscription is called instead.
                        context.startActivity(intent)
                    } catch (notFound: ActivityNotFoundException) {
                        viewModel.buySubscription()
                    }
                },
                content = ComposableSingletons.websiteButtonText,
            )
        }
    }
}

/**
 * The when is exhaustive, so a new ConnectionState value will not compile until it gets a label.
 */
private fun ConnectionState.label(): String = when (this) {
    ConnectionState.DISCONNECTED -> "Отключено"
    ConnectionState.CONNECTING -> "Подключение…"
    ConnectionState.CONNECTED -> "Подключено"
}

private val BrandColor = Color(0xFF0B3D5C)
private val SelectedRowColor = Color(0xFFD6EEF8)
