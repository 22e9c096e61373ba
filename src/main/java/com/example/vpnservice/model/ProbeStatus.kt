package com.example.vpnservice.model

/**
 * A null isSuccess with isRunning false means no probe result exists yet.
 */
data class ProbeStatus(
    val isRunning: Boolean = false,
    val isSuccess: Boolean? = null,
    val title: String? = null,
    val details: String? = null,
    val latencyMs: Long? = null
)
