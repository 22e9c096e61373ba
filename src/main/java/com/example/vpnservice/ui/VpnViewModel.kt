/*
 * Drives the VPN screen by keeping one UiState flow, mirroring it into a persistent session store,
 * and calling the backend and the VPN gateway to prepare, open and check connections. On creation
 * it applies the stored snapshot, starts collecting store updates, and then checks the stored
 * state against the gateway before it refreshes the catalog. A connect call runs a fixed chain:
 * pick an eligible server, open a free session if a FREE user has no time left, fetch a config,
 * bring the tunnel up, save the session, start the foreground service and probe traffic. Each
 * backend action first gets a server device id, registering the device when none is cached or a
 * refresh is forced. Most failures are caught inside each action and shown as a message, so they
 * do not propagate.
 */
package com.example.vpnservice.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.vpnservice.BuildConfig
import com.example.vpnservice.data.AndroidNetworkDiagnostics
import com.example.vpnservice.data.BackendApi
import com.example.vpnservice.data.ConnectivityProbe
import com.example.vpnservice.data.DeviceIdentityStore
import com.example.vpnservice.data.DiagnosticLogStore
import com.example.vpnservice.data.HttpBackendApi
import com.example.vpnservice.data.ProtocolAwareVpnGateway
import com.example.vpnservice.data.SessionSnapshot
import com.example.vpnservice.data.SessionStateStore
import com.example.vpnservice.data.VpnGateway
import com.example.vpnservice.data.VpnSessionForegroundService
import com.example.vpnservice.model.AccessTier
import com.example.vpnservice.model.ConnectionState
import com.example.vpnservice.model.ProbeStatus
import com.example.vpnservice.model.ServerNode
import com.example.vpnservice.model.UiState
import com.example.vpnservice.model.VpnConnectionConfig
import com.example.vpnservice.model.endpoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Takes the Application, so every collaborator below is built from the application context rather
 * than from an Activity.
 */
class VpnViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    /**
     * The backend client and the connectivity probe are built from the same base URL, and
     * premiumCheckoutUrl derives the payment site from that URL too.
     */
    private val backendApi: BackendApi = HttpBackendApi(BuildConfig.BACKEND_BASE_URL)

    private val vpnGateway: VpnGateway = ProtocolAwareVpnGateway(application)
    private val connectivityProbe = ConnectivityProbe(BuildConfig.BACKEND_BASE_URL)
    private val networkDiagnostics = AndroidNetworkDiagnostics(appContext)

    /**
     * Both stores come from getInstance, so anything else that calls it with the same context
     * shares them; sessionStateStore is internal, so other code in the module can reach it.
     */
    private val deviceIdentityStore = DeviceIdentityStore.getInstance(appContext)
    internal val sessionStateStore = SessionStateStore.getInstance(appContext)

    /**
     * Read once at construction, so every registration and every checkout URL uses this same
     * identity for the life of the view model.
     */
    private val deviceIdentity = deviceIdentityStore.getOrCreateIdentity()

    /**
     * Only this class writes _uiState, and each update copies the whole current value, so when
     * coroutines overlap the last writer's copy wins.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        // Восстанавливаем сохранённое состояние сразу, а затем асинхронно проверяем
        // бэкенд и реальный статус VPN.
        applySessionSnapshot(sessionStateStore.current())

        // From here on, store updates reach the UI through the collector; it runs in
        // viewModelScope and stops when the view model is cleared.
        observeSessionState()
        // Runs in its own coroutine, so init does not wait for the gateway check or for the
        // refresh that follows it.
        reconcileStoredSession()
    }

    /**
     * Always re-registers the device, then loads the catalog and the whitelist one after the
     * other; if any call throws, no catalog field changes and only the message and error are set.
     */
    fun refresh() {
        viewModelScope.launch {
            runCatching {
                val deviceId = registerAndGetDeviceId(forceRefresh = true)

                DiagnosticLogStore.d(
                    TAG,
                    "refresh started deviceId=$deviceId installationId=${deviceIdentity.installationId}",
                )

                val catalog = backendApi.fetchServers(deviceId)
                val whitelist = backendApi.fetchWhitelist()
                // Prefers the store's selection over the UI's, and keeps it only if it is eligible
                // for the tier the backend returned; otherwise the first eligible server wins, or
                // null when none is eligible.
                val selectedServerId = selectDefaultServer(
                    accessTier = catalog.accessTier,
                    currentId = sessionStateStore.current().selectedServerId ?: _uiState.value.selectedServerId,
                    servers = catalog.servers,
                )

                // The store is updated before the UI, so the saved selection and its title already
                // match when the new catalog appears.
                syncSelectedServer(selectedServerId, catalog.servers)

                // The ping is cleared because the selection may have changed; the message depends
                // only on whether the tier is PREMIUM.
                _uiState.value = _uiState.value.copy(
                    accessTier = catalog.accessTier,
                    servers = catalog.servers,
                    whitelistRules = whitelist,
                    selectedServerId = selectedServerId,
                    selectedServerPingMs = null,
                    message = if (catalog.accessTier == AccessTier.PREMIUM) {
                        "Премиум активен. Выберите зарубежный сервер и подключитесь."
                    } else {
                        "Время бесплатной сессии: 60 минут."
                    },
                    errorMessage = null,
                )

                DiagnosticLogStore.d(
                    TAG,
                    "refresh success accessTier=${catalog.accessTier} servers=${catalog.servers.size} selected=$selectedServerId",
                )
            }.onFailure { throwable ->
                DiagnosticLogStore.e(TAG, "refresh failed", throwable)

                // Servers, tier and selection stay as they were, so the screen keeps the last
                // catalog that loaded.
                _uiState.value = _uiState.value.copy(
                    message = "Сервер управления сейчас недоступен.",
                    errorMessage = throwable.message,
                )
            }
        }
    }

    /**
     * Only sets a message and clears the error; it makes no network call and does not change the
     * tier.
     */
    fun buySubscription() {
        _uiState.value = _uiState.value.copy(
            message = "Не удалось открыть сайт оплаты Premium.",
            errorMessage = null,
        )
    }

    fun premiumCheckoutUrl(): String {
        val api = Uri.parse(BuildConfig.BACKEND_BASE_URL)
        val host = api.host ?: ""
        // A host without the "api." prefix is used unchanged, and a base URL with no host gives an
        // empty authority; the port is dropped because host does not include it.
        val siteHost = host.removePrefix("api.")

        // The scheme falls back to https only when the base URL has none, and encodedAuthority
        // inserts the site host as it is.
        val builder = Uri.Builder()
            .scheme(api.scheme ?: "https")
            .encodedAuthority(siteHost)
            .path("/premium")

        // The server device id is added only when one is stored and not blank, so a device that
        // has never registered still gets a URL, just without it.
        deviceIdentityStore.serverDeviceId()
            ?.takeIf { it.isNotBlank() }
            ?.let { builder.appendQueryParameter("deviceId", it) }

        builder
            .appendQueryParameter("installationId", deviceIdentity.installationId)
            .appendQueryParameter("deviceFingerprint", deviceIdentity.deviceFingerprint)
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("appVersion", BuildConfig.VERSION_NAME)

        // Optional hardware fields appear only when non-null, and the query keeps the order in
        // which the parameters are appended.
        deviceIdentity.brand?.let { builder.appendQueryParameter("brand", it) }
        deviceIdentity.model?.let { builder.appendQueryParameter("model", it) }
        deviceIdentity.androidVersion?.let { builder.appendQueryParameter("androidVersion", it) }

        return builder.build().toString()
    }

    fun activatePremium(promoCode: String) {
        // Trimming means "  ABC " is sent as "ABC", and input that is only whitespace stops below
        // without any network call.
        val normalizedPromoCode = promoCode.trim()

        if (normalizedPromoCode.isBlank()) {
            _uiState.value = _uiState.value.copy(
                message = "Введите промокод для активации Premium.",
                errorMessage = null,
            )

            return
        }

        viewModelScope.launch {
            runCatching {
                // Uses the cached device id and registers only when none is stored.
                val deviceId = registerAndGetDeviceId()

                DiagnosticLogStore.d(
                    TAG,
                    "activatePremium started deviceId=$deviceId",
                )

                // The promo code goes in as the purchase token with a fixed product id; if this
                // throws, every later step is skipped and the failure branch runs.
                val subscription = backendApi.validateSubscription(
                    deviceId = deviceId,
                    purchaseToken = normalizedPromoCode,
                    productId = "promo.test.monthly",
                )

                val catalog = backendApi.fetchServers(deviceId)
                // PREMIUM is passed instead of catalog.accessTier, so the selection is picked
                // among premium servers even if the catalog reports another tier.
                val selectedServerId = selectDefaultServer(
                    accessTier = AccessTier.PREMIUM,
                    currentId = sessionStateStore.current().selectedServerId ?: _uiState.value.selectedServerId,
                    servers = catalog.servers,
                )

                syncSelectedServer(selectedServerId, catalog.servers)

                // When not connected, the stored session is reset to PREMIUM with no free time; the
                // selection is kept. During a live session only the tier changes, so the tunnel's
                // record stays intact.
                if (_uiState.value.connectionState != ConnectionState.CONNECTED) {
                    sessionStateStore.markDisconnected(
                        accessTier = AccessTier.PREMIUM,
                        freeSessionRemainingSeconds = null,
                        pendingMessage = null,
                    )
                } else {
                    sessionStateStore.updateAccessTier(AccessTier.PREMIUM)
                }

                // Remaining free time is cleared in both cases, while the free end time is kept
                // only during a connected session, matching the store branch above.
                _uiState.value = _uiState.value.copy(
                    accessTier = AccessTier.PREMIUM,
                    subscriptionInfo = subscription,
                    servers = catalog.servers,
                    selectedServerId = selectedServerId,
                    freeSessionRemainingSeconds = null,
                    freeSessionEndsAtEpochSeconds = if (_uiState.value.connectionState == ConnectionState.CONNECTED) {
                        _uiState.value.freeSessionEndsAtEpochSeconds
                    } else {
                        null
                    },
                    selectedServerPingMs = null,
                    message = "Premium активирован по промокоду. Теперь доступны все серверы.",
                    errorMessage = null,
                )

                DiagnosticLogStore.d(
                    TAG,
                    "activatePremium success renewsAt=${subscription.renewsAtEpochSeconds}",
                )
            }.onFailure { throwable ->
                DiagnosticLogStore.e(TAG, "activatePremium failed", throwable)

                // A failure before the store calls leaves both the store and the UI tier
                // unchanged; only the message and error are set.
                _uiState.value = _uiState.value.copy(
                    message = "Не удалось активировать Premium по промокоду.",
                    errorMessage = throwable.message,
                )
            }
        }
    }

    /**
     * The id is not checked for eligibility here; ensureReadyForConnect later reloads the catalog
     * if it is not eligible for the current tier. An id missing from the list is stored with a
     * null title.
     */
    fun selectServer(serverId: String) {
        syncSelectedServer(serverId, _uiState.value.servers)

        _uiState.value = _uiState.value.copy(
            selectedServerId = serverId,
            selectedServerPingMs = null,
        )

        // The old ping was measured for another server, so it is cleared in the store as well as
        // in the UI.
        sessionStateStore.updateServerPing(null)
    }

    fun connect() {
        // The whole chain runs in one coroutine, and each step that fails ends it early after
        // putting its own message in the UI.
        viewModelScope.launch {
            DiagnosticLogStore.d(
                TAG,
                "connect tapped state=${_uiState.value.connectionState} tier=${_uiState.value.accessTier}",
            )

            DiagnosticLogStore.d(
                TAG,
                networkDiagnostics.snapshot("before-connect"),
            )

            // Null means no eligible server could be found or loaded; ensureReadyForConnect has
            // already set the message.
            var selectedServerId = ensureReadyForConnect() ?: return@launch

            DiagnosticLogStore.d(
                TAG,
                "connect preflight selectedServer=$selectedServerId remaining=${remainingFreeSeconds()}",
            )

            // Only a FREE user with no remaining time asks for a new grant; a FREE user with time
            // left, or a premium user, connects directly.
            if (_uiState.value.accessTier == AccessTier.FREE && remainingFreeSeconds() <= 0L) {
                val sessionStarted = startFreeSessionFlow()

                if (!sessionStarted) {
                    DiagnosticLogStore.d(
                        TAG,
                        "connect aborted because free session was not started",
                    )

                    return@launch
                }

                // The grant decides which server is used; it may not allow the earlier choice.
                selectedServerId = _uiState.value.selectedServerId ?: selectedServerId
            }

            // connectToSelectedServer handles its own failures, so nothing is caught here.
            connectToSelectedServer(selectedServerId)
        }
    }

    /**
     * Only asks the foreground service to disconnect; this method itself changes no UI or store
     * field.
     */
    fun disconnect() {
        viewModelScope.launch {
            DiagnosticLogStore.d(
                TAG,
                "disconnect tapped remaining=${remainingFreeSeconds()}",
            )

            VpnSessionForegroundService.disconnect(appContext)
        }
    }

    private suspend fun forceDisconnectLocally() {
        val maxAttempts = 3

        repeat(maxAttempts) { attempt ->
            runCatching {
                vpnGateway.disconnect()
            }.onFailure { throwable ->
                DiagnosticLogStore.e(
                    TAG,
                    "local disconnect attempt ${attempt + 1} failed",
                    throwable,
                )
            }

            delay(250)

            val stillConnected = runCatching { vpnGateway.isConnected() }.getOrDefault(false)

            DiagnosticLogStore.d(
                TAG,
                "local disconnect attempt ${attempt + 1} stillConnected=$stillConnected",
            )

            if (!stillConnected) {
                return
            }
        }
    }

    /**
     * Returns true after the grant is stored and false after the failure message is set, and
     * connect continues only on true.
     */
    private suspend fun startFreeSessionFlow(): Boolean {
        DiagnosticLogStore.d(
            TAG,
            "startFreeSessionFlow requesting backend grant",
        )

        return runCatching {
            val deviceId = registerAndGetDeviceId()
            // The grant and the catalog are requested one after the other, and a throw from either
            // ends in getOrElse.
            val grant = backendApi.requestRewardedSession(deviceId)
            val catalog = backendApi.fetchServers(deviceId)

            // The current choice stays if the grant allows it; otherwise the first server the grant
            // allows wins. Only when the grant lists none does the first catalog server apply,
            // regardless of tier or enabled flag.
            val selectedServerId = _uiState.value.selectedServerId?.takeIf { it in grant.allowedServerIds }
                ?: grant.allowedServerIds.firstOrNull() ?: catalog.servers.firstOrNull()?.id
            // Example: expiry 1_003_600 with now 1_000_000 gives 3600 seconds; an expiry in the
            // past gives 0, and a grant with no expiry also gives 0 while the flow still returns
            // true.
            val remaining = grant.expiresAtEpochSeconds?.let {
                (it - System.currentTimeMillis() / 1000).coerceAtLeast(0L)
            } ?: 0L

            DiagnosticLogStore.d(
                TAG,
                "free session response remaining=$remaining allowed=${grant.allowedServerIds}",
            )

            syncSelectedServer(selectedServerId, catalog.servers)

            // The session is stored as disconnected with the new remaining time; an end time is
            // set only when a connect succeeds.
            sessionStateStore.markDisconnected(
                accessTier = grant.accessTier,
                freeSessionRemainingSeconds = remaining,
                pendingMessage = null,
            )

            // serverProbe is reset to an empty ProbeStatus, so an earlier probe result is not
            // shown for the new session.
            _uiState.value = _uiState.value.copy(
                accessTier = grant.accessTier,
                servers = catalog.servers,
                selectedServerId = selectedServerId,
                freeSessionEndsAtEpochSeconds = null,
                freeSessionRemainingSeconds = remaining,
                serverProbe = ProbeStatus(),
                selectedServerPingMs = null,
                message = "Бесплатная сессия активирована на 60 минут.",
                errorMessage = null,
            )

            true
        }.getOrElse { throwable ->
            DiagnosticLogStore.e(TAG, "free session start failed", throwable)

            _uiState.value = _uiState.value.copy(
                message = "Не удалось открыть бесплатную сессию. Нажмите Старт и попробуйте еще раз.",
                errorMessage = throwable.message,
            )

            false
        }
    }

    /**
     * Fast path: a cached selection that is eligible for the current tier among the loaded servers
     * is returned with no network call. Otherwise it reloads the catalog as refresh does, but
     * without the whitelist.
     */
    private suspend fun ensureReadyForConnect(): String? {
        val eligibleServers = eligibleServers(_uiState.value.accessTier, _uiState.value.servers)
        val cachedServerId = _uiState.value.selectedServerId

        if (cachedServerId != null && eligibleServers.any { it.id == cachedServerId }) {
            DiagnosticLogStore.d(
                TAG,
                "ensureReadyForConnect using cached server=$cachedServerId",
            )

            return cachedServerId
        }

        return runCatching {
            DiagnosticLogStore.d(
                TAG,
                "ensureReadyForConnect loading catalog from backend",
            )

            // Forces a fresh registration, so a stale stored device id is replaced before the
            // catalog is requested.
            val deviceId = registerAndGetDeviceId(forceRefresh = true)
            val catalog = backendApi.fetchServers(deviceId)

            val selectedServerId = selectDefaultServer(
                accessTier = catalog.accessTier,
                currentId = sessionStateStore.current().selectedServerId ?: _uiState.value.selectedServerId,
                servers = catalog.servers,
            )

            syncSelectedServer(selectedServerId, catalog.servers)

            _uiState.value = _uiState.value.copy(
                accessTier = catalog.accessTier,
                servers = catalog.servers,
                selectedServerId = selectedServerId,
                selectedServerPingMs = null,
                message = if (catalog.accessTier == AccessTier.PREMIUM) {
                    "Премиум активен. Выберите зарубежный сервер и подключитесь."
                } else {
                    "Время бесплатной сессии: 60 минут."
                },
                errorMessage = null,
            )

            DiagnosticLogStore.d(
                TAG,
                "ensureReadyForConnect success selected=$selectedServerId servers=${catalog.servers.size}",
            )

            // The catalog is applied above even when no server qualifies; for example, a catalog
            // with only disabled servers shows its list, but the caller gets null with the error
            // message.
            selectedServerId ?: throw IllegalStateException("Нет доступного сервера")
        }.getOrElse { throwable ->
            DiagnosticLogStore.e(TAG, "ensureReadyForConnect failed", throwable)

            _uiState.value = _uiState.value.copy(
                message = "Не удалось подготовить подключение. Обновите список серверов и повторите попытку.",
                errorMessage = throwable.message,
            )

            null
        }
    }

    /**
     * The store is marked connecting and its ping cleared before the UI switches to CONNECTING; a
     * throw anywhere in the block below ends in the disconnected branch.
     */
    private suspend fun connectToSelectedServer(serverId: String) {
        DiagnosticLogStore.d(
            TAG,
            "connectToSelectedServer started server=$serverId",
        )

        sessionStateStore.markConnecting(
            accessTier = _uiState.value.accessTier,
        )

        sessionStateStore.updateServerPing(null)

        _uiState.value = _uiState.value.copy(
            connectionState = ConnectionState.CONNECTING,
            serverProbe = ProbeStatus(checking = true, message = "Проверяем трафик через VPN"),
            selectedServerPingMs = null,
        )

        runCatching {
            val deviceId = registerAndGetDeviceId()
            // The config may name a different server than the one requested, so everything after
            // it uses config.serverId and config.accessTier.
            val config = backendApi.fetchVpnConfig(
                deviceId = deviceId,
                serverId = serverId,
            )

            DiagnosticLogStore.d(
                TAG,
                "vpn config received session=${config.sessionId} endpoint=${config.endpoint} expiresAt=${config.expiresAtEpochSeconds}",
            )

            vpnGateway.connect(config)

            DiagnosticLogStore.d(
                TAG,
                networkDiagnostics.snapshot("after-setState-UP"),
            )

            // The UI is still CONNECTING here, so remainingFreeSeconds returns the stored
            // remaining time rather than a countdown. Example: 3600 left at now 1_000_000 gives an
            // end time of 1_003_600 and a TTL of 3600.
            val freeSeconds = if (config.accessTier == AccessTier.FREE) {
                remainingFreeSeconds().coerceAtLeast(0L)
            } else {
                0L
            }

            val freeEndsAt = if (config.accessTier == AccessTier.FREE) {
                System.currentTimeMillis() / 1000 + freeSeconds
            } else {
                // Premium uses the config's expiry as its end time and stores no TTL.
                config.expiresAtEpochSeconds
            }

            val ttlSeconds = if (config.accessTier == AccessTier.FREE) {
                freeSeconds
            } else {
                null
            }

            // The title comes from the servers currently loaded and is null if the config's server
            // is not in that list.
            val serverTitle = _uiState.value.servers.firstOrNull { it.id == config.serverId }?.title

            sessionStateStore.markConnected(
                accessTier = config.accessTier,
                sessionId = config.sessionId,
                serverId = config.serverId,
                serverTitle = serverTitle,
                selectedServerPingMs = null,
                freeSessionEndsAtEpochSeconds = freeEndsAt,
                freeSessionRemainingSeconds = ttlSeconds,
            )

            // The foreground service starts only after the store records the session as connected.
            VpnSessionForegroundService.start(appContext)

            _uiState.value = _uiState.value.copy(
                accessTier = config.accessTier,
                connectionState = ConnectionState.CONNECTED,
                freeSessionEndsAtEpochSeconds = freeEndsAt,
                freeSessionRemainingSeconds = ttlSeconds,
                serverProbe = ProbeStatus(checking = true, message = "Проверяем трафик через VPN"),
                selectedServerPingMs = null,
                message = if (config.accessTier == AccessTier.PREMIUM) {
                    "Подключено. Премиум-маршрутизация активна."
                } else {
                    "Подключено. Бесплатная сессия на 60 минут активна."
                },
                errorMessage = null,
            )

            DiagnosticLogStore.d(
                TAG,
                "connectToSelectedServer success server=${config.serverId} remaining=$ttlSeconds",
            )

            // The probe runs before this function returns, so connect's coroutine stays busy until
            // the probe finishes.
            runPostConnectProbe(config)
        }.getOrElse { throwable ->
            DiagnosticLogStore.e(TAG, "connectToSelectedServer failed server=$serverId", throwable)

            // On failure the service is stopped first, and then both the store and the UI move to
            // DISCONNECTED.
            VpnSessionForegroundService.stop(appContext)

            // On failure the remaining free time is kept, so time the user never used is not lost.
            // The stored selection is kept, as uiState keeps its selected server.
            sessionStateStore.markDisconnected(
                accessTier = _uiState.value.accessTier,
                freeSessionRemainingSeconds = if (_uiState.value.accessTier == AccessTier.FREE) {
                    remainingFreeSeconds().coerceAtLeast(0L)
                } else {
                    null
                },
                pendingMessage = null,
            )

            _uiState.value = _uiState.value.copy(
                connectionState = ConnectionState.DISCONNECTED,
                freeSessionEndsAtEpochSeconds = null,
                serverProbe = ProbeStatus(checking = false, success = false, message = "Туннель не поднялся", error = throwable.message),
                selectedServerPingMs = null,
                message = "Не удалось подключиться. Проверьте сервер управления и повторите попытку.",
                errorMessage = throwable.message,
            )
        }
    }

    /**
     * Probes once; if that fails, it makes exactly one retry cycle: take the tunnel down, wait
     * PROBE_RETRY_DELAY_MS, bring it up with the same config and probe again.
     */
    private suspend fun runPostConnectProbe(config: VpnConnectionConfig) {
        DiagnosticLogStore.d(TAG, "post-connect probe started")

        DiagnosticLogStore.d(
            TAG,
            networkDiagnostics.snapshot("before-probe"),
        )

        var result = connectivityProbe.run()

        if (!result.isSuccess) {
            DiagnosticLogStore.d(
                TAG,
                "post-connect probe failed, retrying transport",
            )

            // The UI keeps checking=true during the retry, so the screen shows that the test is
            // still running.
            _uiState.value = _uiState.value.copy(
                serverProbe = ProbeStatus(
                    checking = true,
                    message = "Повторно проверяем трафик через VPN",
                    error = "Первый тест не прошел, переподнимаем transport.",
                ),
            )

            // If the retry throws, result still holds the first failed probe, and that is what
            // gets stored and shown.
            runCatching {
                vpnGateway.disconnect()
                delay(PROBE_RETRY_DELAY_MS)
                vpnGateway.connect(config)

                DiagnosticLogStore.d(
                    TAG,
                    networkDiagnostics.snapshot("after-reconnect-UP"),
                )

                result = connectivityProbe.run()
            }.onFailure { throwable ->
                DiagnosticLogStore.e(TAG, "post-connect transport retry failed", throwable)
            }
        }

        DiagnosticLogStore.d(
            TAG,
            "post-connect probe result success=${result.isSuccess} title=${result.title} details=${result.details}",
        )

        DiagnosticLogStore.d(
            TAG,
            networkDiagnostics.snapshot("after-probe"),
        )

        // The latency may be null, and the store and the UI get the same value.
        sessionStateStore.updateServerPing(result.latencyMs)

        _uiState.value = _uiState.value.copy(
            serverProbe = ProbeStatus(
                checking = false,
                success = result.isSuccess,
                message = result.title,
                error = result.details,
                latencyMs = result.latencyMs,
            ),
            selectedServerPingMs = result.latencyMs,
        )
    }

    /**
     * Three cases: any tier other than FREE gives 0; a connected session with an end time counts
     * down to it; otherwise the stored remaining time is used, or 0. Example: end 1_003_600 at now
     * 1_003_000 gives 600, and at now 1_004_000 it gives 0.
     */
    private fun remainingFreeSeconds(): Long {
        val currentState = _uiState.value
        val nowEpochSeconds = System.currentTimeMillis() / 1000

        return when {
            currentState.accessTier != AccessTier.FREE -> 0L
            currentState.connectionState == ConnectionState.CONNECTED &&
                currentState.freeSessionEndsAtEpochSeconds != null -> {
                currentState.freeSessionEndsAtEpochSeconds
                    ?.minus(nowEpochSeconds)
                    ?.coerceAtLeast(0L)
                    ?: 0L
            }

            else -> currentState.freeSessionRemainingSeconds ?: 0L
        }
    }

    private fun observeSessionState() {
        viewModelScope.launch {
            sessionStateStore.state.collect(SessionStateCollector(this@VpnViewModel))
        }
    }

    private fun reconcileStoredSession() {
        viewModelScope.launch {
            val snapshot = sessionStateStore.current()
            // An error from the gateway counts as not connected, so a stored CONNECTED state is
            // cleared when the gateway cannot be queried.
            val isActuallyConnected = runCatching { vpnGateway.isConnected() }.getOrDefault(false)

            DiagnosticLogStore.d(
                TAG,
                "reconcileStoredSession snapshot=${snapshot.connectionState} vpnIsConnected=$isActuallyConnected",
            )

            // Only a stale connected record is handled; a live tunnel without a stored connected
            // state is left alone. The snapshot's remaining free time is carried over.
            if (snapshot.connectionState == ConnectionState.CONNECTED && !isActuallyConnected) {
                VpnSessionForegroundService.stop(appContext)

                sessionStateStore.markDisconnected(
                    accessTier = snapshot.accessTier,
                    freeSessionRemainingSeconds = snapshot.freeSessionRemainingSeconds,
                    pendingMessage = null,
                )
            }

            // refresh launches its own coroutine, so this coroutine ends right after it.
            refresh()
        }
    }

    /**
     * The snapshot overrides tier, connection state, timers and ping. The selected server and
     * message fall back to the current UI values when the snapshot holds null, so a disconnect
     * snapshot with no stored selection does not blank the user's choice.
     */
    internal fun applySessionSnapshot(snapshot: SessionSnapshot) {
        val currentState = _uiState.value

        _uiState.value = currentState.copy(
            accessTier = snapshot.accessTier,
            connectionState = snapshot.connectionState,
            selectedServerId = snapshot.selectedServerId ?: currentState.selectedServerId,
            freeSessionEndsAtEpochSeconds = snapshot.freeSessionEndsAtEpochSeconds,
            freeSessionRemainingSeconds = snapshot.freeSessionRemainingSeconds,
            selectedServerPingMs = snapshot.selectedServerPingMs,
            message = snapshot.pendingMessage ?: currentState.message,
        )
    }

    /**
     * A null id, or an id that is not in the list, is stored as given with a null title.
     */
    private fun syncSelectedServer(serverId: String?, servers: List<ServerNode>) {
        val selectedTitle = servers.firstOrNull { it.id == serverId }?.title

        sessionStateStore.updateSelection(
            serverId = serverId,
            serverTitle = selectedTitle,
        )
    }

    /**
     * Example: with eligible servers [a, b], currentId "b" gives "b", currentId "x" gives "a", and
     * no eligible servers gives null.
     */
    private fun selectDefaultServer(
        accessTier: AccessTier,
        currentId: String?,
        servers: List<ServerNode>,
    ): String? {
        val eligibleServers = eligibleServers(accessTier, servers)

        return when {
            currentId != null && eligibleServers.any { it.id == currentId } -> currentId
            else -> eligibleServers.firstOrNull()?.id
        }
    }

    /**
     * Both branches apply the same filter except for the tier, and servers that support the
     * whitelist are never eligible; the when has no else, so every AccessTier value needs a
     * branch.
     */
    private fun eligibleServers(accessTier: AccessTier, servers: List<ServerNode>): List<ServerNode> {
        return when (accessTier) {
            AccessTier.PREMIUM -> servers.filter { it.tier == AccessTier.PREMIUM && it.enabled && !it.supportsWhitelist }
            AccessTier.FREE -> servers.filter { it.tier == AccessTier.FREE && it.enabled && !it.supportsWhitelist }
        }
    }

    /**
     * A blank cached id counts as missing; forceRefresh registers even when an id is stored, and
     * the new id replaces the stored one for later calls and the checkout URL.
     */
    private suspend fun registerAndGetDeviceId(forceRefresh: Boolean = false): String {
        val cachedDeviceId = if (forceRefresh) {
            null
        } else {
            deviceIdentityStore.serverDeviceId()
        }

        if (!cachedDeviceId.isNullOrBlank()) {
            return cachedDeviceId
        }

        val registration = backendApi.registerDevice(
            identity = deviceIdentity,
            appVersion = BuildConfig.VERSION_NAME,
        )

        deviceIdentityStore.saveServerDeviceId(registration.deviceId)

        DiagnosticLogStore.d(
            TAG,
            "device registered status=${registration.identityStatus} deviceId=${registration.deviceId} installationId=${registration.installationId}",
        )

        return registration.deviceId
    }

    /**
     * TAG marks every log line from this class; PROBE_RETRY_DELAY_MS is the 1.2-second pause
     * between taking the tunnel down and bringing it back up during the probe retry.
     */
    private companion object {
        const val TAG = "PortalVM"
        const val PROBE_RETRY_DELAY_MS = 1200L
    }
}
