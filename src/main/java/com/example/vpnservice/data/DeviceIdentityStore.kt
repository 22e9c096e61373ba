package com.example.vpnservice.data

import android.content.Context
import android.os.Build
import com.example.vpnservice.model.DeviceIdentityPayload
import java.security.MessageDigest
import java.util.UUID

/**
 * Process-wide keeper of this installation's identity and of the device id the backend gave it,
 * both in private shared preferences; obtain it through getInstance.
 */
class DeviceIdentityStore private constructor(context: Context) {
    /**
     * Holds the application context, so this process-wide singleton never keeps an Activity alive.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * The installation id is made once and kept; the fingerprint is derived from Build each time,
     * so it follows the device rather than the installation.
     */
    fun getOrCreateIdentity(): DeviceIdentityPayload {
        // The first call makes a random UUID and stores it with apply, which writes
        // asynchronously. Later calls read the stored value.
        val installationId = preferences.getString(KEY_INSTALLATION_ID, null)
            ?: UUID.randomUUID().toString().also { created ->
                preferences.edit().putString(KEY_INSTALLATION_ID, created).apply()
            }
        // The source is "device|brand|model|release", so a system update changes the fingerprint.
        val source = listOf(Build.DEVICE, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE).joinToString("|")
        // SHA-256 gives 32 bytes, which "%02x" turns into 64 lowercase hex characters.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

        return DeviceIdentityPayload(
            installationId = installationId,
            deviceFingerprint = fingerprint,
            brand = Build.BRAND,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
        )
    }

    fun serverDeviceId(): String? = preferences.getString(KEY_SERVER_DEVICE_ID, null)

    fun saveServerDeviceId(deviceId: String) {
        preferences.edit().putString(KEY_SERVER_DEVICE_ID, deviceId).apply()
    }

    companion object {
        private const val PREFS_NAME = "device_identity"
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val KEY_SERVER_DEVICE_ID = "server_device_id"

        @Volatile
        private var instance: DeviceIdentityStore? = null

        fun getInstance(context: Context): DeviceIdentityStore {
            // Double-checked locking. @Volatile makes an instance created under the lock visible
            // to the unlocked first read.
            return instance ?: synchronized(this) {
                instance ?: DeviceIdentityStore(context).also { instance = it }
            }
        }
    }
}
