package com.example.vpnservice.data

/**
 * One probe's HTTP status; latencyMs stays null when no timing was recorded.
 */
private data class ProbeAttempt(
    val statusCode: Int,
    val latencyMs: Long? = null
)
