/*
 * Checks whether the backend's health endpoint answers with a 2xx status over the current network
 * and turns the outcome into a ProbeResult with a user-facing title and details. run moves to the
 * IO dispatcher and calls attempt repeatedly. Each attempt opens a fresh HttpURLConnection and
 * reports a status code with elapsed time, or a zero code when the request threw. The result is
 * built from the last attempt and the attempt count.
 */
package com.example.vpnservice.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks that traffic gets through by timing a GET of the backend's health path. Up to three
 * attempts are made, stopping at the first 2xx; a connection failure counts as a failed attempt
 * rather than a throw.
 */
class ConnectivityProbe(
    private val baseUrl: String
) {
    suspend fun run(): ProbeResult = withContext(Dispatchers.IO) {
        val attempts = mutableListOf<ProbeAttempt>()
        // The loop stops at the first 2xx or after the third attempt, so attempts is never empty
        // and last() cannot fail. Example: 503, 503, 200 gives three attempts and success. Three
        // throws give "Attempts: 3" with no response.
        while (attempts.size < MAX_ATTEMPTS && attempts.none { it.statusCode in SUCCESS }) {
            attempts += attempt()
        }
        val last = attempts.last()
        DiagnosticLogStore.d(TAG, "probe attempts=$attempts")

        if (last.statusCode in SUCCESS) {
            ProbeResult(
                isSuccess = true,
                title = "Трафик через VPN проходит",
                details = "Сервер управления ответил за ${last.latencyMs} мс",
                latencyMs = last.latencyMs,
            )
        } else {
            ProbeResult(
                isSuccess = false,
                title = "Трафик через VPN не проходит",
                details = "Попыток: ${attempts.size}, последний ответ: " +
                    if (last.statusCode == NO_RESPONSE) "нет ответа" else "HTTP ${last.statusCode}",
                latencyMs = last.latencyMs,
            )
        }
    }

    private fun attempt(): ProbeAttempt {
        // The clock starts before the connection is opened, so the latency includes connection
        // setup as well as the response.
        val startedAt = System.nanoTime()
        return runCatching {
            val connection = URL("$baseUrl$PROBE_PATH").openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            try {
                // Reading responseCode sends the GET and waits for the status. disconnect in
                // finally runs even when this throws, and runCatching then catches the throw.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        }.fold(
            onSuccess = { code -> ProbeAttempt(code, (System.nanoTime() - startedAt) / 1_000_000) },
            onFailure = { throwable ->
                DiagnosticLogStore.e(TAG, "probe attempt failed", throwable)
                ProbeAttempt(NO_RESPONSE)
            },
        )
    }

    private companion object {
        const val TAG = "PortalProbe"
        const val PROBE_PATH = "/v1/health"
        const val MAX_ATTEMPTS = 3
        const val TIMEOUT_MS = 5000
        /**
         * 0 lies outside the 2xx range, so a failed attempt never counts as success, and the
         * details can tell it apart from a real HTTP code.
         */
        const val NO_RESPONSE = 0
        val SUCCESS = 200..299
    }
}
