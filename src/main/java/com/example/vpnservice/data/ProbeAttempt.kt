/*
 * Holds one probe's HTTP-style status code and, when measured, its latency in milliseconds.
 */
package com.example.vpnservice.data

internal data class ProbeAttempt(
    val statusCode: Int,
    val latencyMs: Long? = null
)
