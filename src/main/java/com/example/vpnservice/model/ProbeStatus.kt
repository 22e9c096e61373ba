package com.example.vpnservice.model

/**
 * A null success with checking false means no probe result exists yet.
 */
data class ProbeStatus(
    val checking: Boolean = false,
    val success: Boolean? = null,
    val message: String? = null,
    val error: String? = null,
    val latencyMs: Long? = null
)
