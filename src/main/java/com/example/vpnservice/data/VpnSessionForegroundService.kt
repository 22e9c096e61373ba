/*
 * A foreground service that callers reach only through the companion's start, disconnect and stop.
 * Every start command posts the ongoing session notification. A disconnect command then takes the
 * tunnel down, closes the backend session, writes a DISCONNECTED state to SessionStateStore and
 * removes the service. This work runs on a main-thread scope tied to the service's life, so
 * onDestroy cancels anything still pending.
 */
package com.example.vpnservice.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.vpnservice.BuildConfig
import com.example.vpnservice.R
import com.example.vpnservice.model.AccessTier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Holds the app in the foreground while a session is connected, and ends the session on
 * disconnect; the screen follows the store updates made here.
 */
class VpnSessionForegroundService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so a later disconnect
     * command can still launch.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both actions enter the foreground first, as a service started for the foreground must.
        startInForeground()
        // ACTION_START needs nothing beyond the notification. A null or unknown action is handled
        // the same way.
        if (intent?.action == ACTION_DISCONNECT) {
            serviceScope.launch {
                endSession()
                // This runs only after endSession has written the state. STOP_FOREGROUND_REMOVE
                // also clears the notification.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java)!!
        // Creating a channel with an id that already exists makes no second channel, so this can
        // run on every command. Low importance posts it without sound.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN-сессия", NotificationManager.IMPORTANCE_LOW)
        )
        val serverTitle = SessionStateStore.getInstance(this).current().selectedServerTitle
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("VPN подключён: ${serverTitle ?: "сервер"}")
            .setOngoing(true)
            .build()
        // The id is fixed, so each start command replaces the same notification instead of adding
        // another.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * A failing tunnel or backend call is logged and the session still ends DISCONNECTED. A FREE
     * session keeps the free time left until its stored end time.
     */
    private suspend fun endSession() {
        val store = SessionStateStore.getInstance(this)
        // The snapshot is read before any change, so the session id and free-time fields belong to
        // the session being ended.
        val snapshot = store.current()
        runCatching { ProtocolAwareVpnGateway(this).disconnect() }
            .onFailure { DiagnosticLogStore.e(TAG, "tunnel down failed", it) }
        snapshot.sessionId?.let { sessionId ->
            runCatching { HttpBackendApi(BuildConfig.BACKEND_BASE_URL).closeVpnSession(sessionId) }
                .onFailure { DiagnosticLogStore.e(TAG, "closeVpnSession failed", it) }
        }
        // Example: an end time of now+1500 s gives 1500, an end time already past gives 0, and no
        // end time falls back to the stored remaining seconds. Non-FREE tiers store no free time.
        val remaining = if (snapshot.accessTier == AccessTier.FREE) {
            snapshot.freeSessionEndsAtEpochSeconds
                ?.let { (it - System.currentTimeMillis() / 1000).coerceAtLeast(0L) }
                ?: snapshot.freeSessionRemainingSeconds
        } else {
            null
        }
        store.markDisconnected(
            accessTier = snapshot.accessTier,
            freeSessionRemainingSeconds = remaining,
            pendingMessage = "VPN отключён.",
        )
        DiagnosticLogStore.d(TAG, "session ${snapshot.sessionId} ended remaining=$remaining")
    }

    companion object {
        private const val TAG = "PortalSession"
        private const val CHANNEL_ID = "vpn_session"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_START = "com.example.vpnservice.action.START_SESSION"
        private const val ACTION_DISCONNECT = "com.example.vpnservice.action.DISCONNECT"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, intent(context, ACTION_START))
        }

        fun disconnect(context: Context) {
            ContextCompat.startForegroundService(context, intent(context, ACTION_DISCONNECT))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, VpnSessionForegroundService::class.java))
        }

        private fun intent(context: Context, action: String) =
            Intent(context, VpnSessionForegroundService::class.java).setAction(action)
    }
}
