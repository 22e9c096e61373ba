/*
 * Identifies a device. installationId and deviceFingerprint are required; brand, model and
 * androidVersion may be null.
 */
package com.example.vpnservice.model

data class DeviceIdentityPayload(
    val installationId: String,
    val deviceFingerprint: String,
    val brand: String?,
    val model: String?,
    val androidVersion: String?,
)
