/*
 * Holds a device's identifiers together with a plain string identity status.
 */
package com.example.vpnservice.model

data class DeviceRegistration(
    val deviceId: String,
    val installationId: String,
    val identityStatus: String
)
