/*
 * Carries a probe outcome as a success flag, title and details text, plus optional latency.
 */
package com.example.vpnservice.data

data class ProbeResult(
    val isSuccess: Boolean,
    val title: String,
    val details: String,
    val latencyMs: Long? = null
)
