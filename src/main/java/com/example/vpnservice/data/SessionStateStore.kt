/*
 * Keeps one process-wide SessionSnapshot both in memory and in private SharedPreferences, and
 * publishes it through a StateFlow. Each public mutator passes a copy transform to update, which
 * writes every field to preferences and then emits the new value, so the stored copy and the flow
 * stay in step. On construction the store reloads the last saved snapshot and falls back to FREE
 * and DISCONNECTED when an enum name is missing or unreadable. Callers obtain the shared instance
 * through getInstance.
 */
package com.example.vpnservice.data

import android.content.Context
import android.content.SharedPreferences
import com.example.vpnservice.model.AccessTier
import com.example.vpnservice.model.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionStateStore private constructor(context: Context) {
    /**
     * The application context is used, so the long-lived singleton keeps no reference to whichever
     * Activity or Service first called getInstance.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * preferences must be declared above this line because property initializers run in
     * declaration order, and loadSnapshot reads it.
     */
    private val _state = MutableStateFlow(loadSnapshot())
    val state: StateFlow<SessionSnapshot> = _state.asStateFlow()

    /**
     * Reads the latest snapshot without collecting the flow.
     */
    fun current(): SessionSnapshot = _state.value

    /**
     * Both values are replaced together, so passing nulls clears the whole selection.
     */
    fun updateSelection(serverId: String?, serverTitle: String?) {
        update { it.copy(selectedServerId = serverId, selectedServerTitle = serverTitle) }
    }

    fun updateServerPing(selectedServerPingMs: Long?) {
        update { it.copy(selectedServerPingMs = selectedServerPingMs) }
    }

    fun updateAccessTier(accessTier: AccessTier) {
        update { it.copy(accessTier = accessTier) }
    }

    /**
     * Overwrites every session field at once and clears any pending message. A null argument
     * removes its stored key; for example, a null freeSessionEndsAtEpochSeconds deletes
     * free_session_ends_at.
     */
    fun markConnected(
        accessTier: AccessTier,
        sessionId: String?,
        serverId: String?,
        serverTitle: String?,
        selectedServerPingMs: Long?,
        freeSessionEndsAtEpochSeconds: Long?,
        freeSessionRemainingSeconds: Long?,
    ) {
        update {
            it.copy(
                accessTier = accessTier,
                connectionState = ConnectionState.CONNECTED,
                sessionId = sessionId,
                selectedServerId = serverId,
                selectedServerTitle = serverTitle,
                selectedServerPingMs = selectedServerPingMs,
                freeSessionEndsAtEpochSeconds = freeSessionEndsAtEpochSeconds,
                freeSessionRemainingSeconds = freeSessionRemainingSeconds,
                pendingMessage = null,
            )
        }
    }

    /**
     * Drops the session id, the ping and the end time but keeps the selected server id and title,
     * so the choice is still there after a disconnect. The remaining free seconds are stored
     * exactly as passed.
     */
    fun markDisconnected(
        accessTier: AccessTier,
        freeSessionRemainingSeconds: Long?,
        pendingMessage: String?,
    ) {
        update {
            it.copy(
                accessTier = accessTier,
                connectionState = ConnectionState.DISCONNECTED,
                sessionId = null,
                selectedServerPingMs = null,
                freeSessionEndsAtEpochSeconds = null,
                freeSessionRemainingSeconds = freeSessionRemainingSeconds,
                pendingMessage = pendingMessage,
            )
        }
    }

    /**
     * Only the tier, the state, the session id and the message change; the server selection, the
     * ping and the free-session times carry over from the previous snapshot.
     */
    fun markConnecting(accessTier: AccessTier) {
        update {
            it.copy(
                accessTier = accessTier,
                connectionState = ConnectionState.CONNECTING,
                sessionId = null,
                pendingMessage = null,
            )
        }
    }

    fun clearPendingMessage() {
        update { it.copy(pendingMessage = null) }
    }

    /**
     * Computes the next snapshot from the current value, queues it to storage with apply, and then
     * emits it. apply updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    private fun update(transform: (SessionSnapshot) -> SessionSnapshot) {
        val nextState = transform(_state.value)
        // Every field is written each time, so storage mirrors the whole snapshot; putString with
        // null removes that key.
        preferences.edit()
            .putString(KEY_ACCESS_TIER, nextState.accessTier.name)
            .putString(KEY_CONNECTION_STATE, nextState.connectionState.name)
            .putString(KEY_SESSION_ID, nextState.sessionId)
            .putString(KEY_SELECTED_SERVER_ID, nextState.selectedServerId)
            .putString(KEY_SELECTED_SERVER_TITLE, nextState.selectedServerTitle)
            .putOptionalLong(KEY_SELECTED_SERVER_PING, nextState.selectedServerPingMs)
            .putOptionalLong(KEY_FREE_SESSION_ENDS_AT, nextState.freeSessionEndsAtEpochSeconds)
            .putOptionalLong(KEY_FREE_SESSION_REMAINING, nextState.freeSessionRemainingSeconds)
            .putString(KEY_PENDING_MESSAGE, nextState.pendingMessage)
            .apply()
        // StateFlow skips an emission when nextState equals the current value, so a no-op update
        // still rewrites storage but does not wake collectors.
        _state.value = nextState
    }

    private fun loadSnapshot(): SessionSnapshot {
        // A missing key yields the FREE default. A stored name that matches no AccessTier constant
        // makes valueOf throw; runCatching turns that into null, and the elvis then falls back to
        // FREE.
        val accessTier = preferences.getString(KEY_ACCESS_TIER, AccessTier.FREE.name)
            ?.let { stored -> runCatching { AccessTier.valueOf(stored) }.getOrNull() }
            ?: AccessTier.FREE
        val connectionState =
            preferences.getString(KEY_CONNECTION_STATE, ConnectionState.DISCONNECTED.name)
                ?.let { stored -> runCatching { ConnectionState.valueOf(stored) }.getOrNull() }
                ?: ConnectionState.DISCONNECTED

        // Nullable fields whose keys are absent load as null, which matches the snapshot defaults.
        return SessionSnapshot(
            accessTier = accessTier,
            connectionState = connectionState,
            sessionId = preferences.getString(KEY_SESSION_ID, null),
            selectedServerId = preferences.getString(KEY_SELECTED_SERVER_ID, null),
            selectedServerTitle = preferences.getString(KEY_SELECTED_SERVER_TITLE, null),
            selectedServerPingMs = preferences.getOptionalLong(KEY_SELECTED_SERVER_PING),
            freeSessionEndsAtEpochSeconds = preferences.getOptionalLong(KEY_FREE_SESSION_ENDS_AT),
            freeSessionRemainingSeconds = preferences.getOptionalLong(KEY_FREE_SESSION_REMAINING),
            pendingMessage = preferences.getString(KEY_PENDING_MESSAGE, null),
        )
    }

    /**
     * SharedPreferences cannot hold a null long, so null is stored as an absent key, and
     * getOptionalLong reads that absence back as null.
     */
    private fun SharedPreferences.Editor.putOptionalLong(
        key: String,
        value: Long?,
    ): SharedPreferences.Editor {
        return if (value == null) remove(key) else putLong(key, value)
    }

    /**
     * Presence alone decides null: a stored 0 comes back as 0, and the 0L default is never
     * returned because the key is known to exist.
     */
    private fun SharedPreferences.getOptionalLong(key: String): Long? {
        return if (contains(key)) getLong(key, 0L) else null
    }

    companion object {
        private const val PREFS_NAME = "vpn_session_state"
        private const val KEY_ACCESS_TIER = "access_tier"
        private const val KEY_CONNECTION_STATE = "connection_state"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SELECTED_SERVER_ID = "selected_server_id"
        private const val KEY_SELECTED_SERVER_TITLE = "selected_server_title"
        private const val KEY_SELECTED_SERVER_PING = "selected_server_ping"
        private const val KEY_FREE_SESSION_ENDS_AT = "free_session_ends_at"
        private const val KEY_FREE_SESSION_REMAINING = "free_session_remaining"
        private const val KEY_PENDING_MESSAGE = "pending_message"

        /**
         * Volatile, so the unlocked first check in getInstance sees an instance that another
         * thread has published.
         */
        @Volatile
        private var instance: SessionStateStore? = null

        /**
         * Double-checked locking: the second check inside synchronized stops two racing threads
         * from each building a store. Once an instance exists, the context passed by later callers
         * is ignored.
         */
        fun getInstance(context: Context): SessionStateStore {
            return instance ?: synchronized(this) {
                instance ?: SessionStateStore(context).also { instance = it }
            }
        }
    }
}
