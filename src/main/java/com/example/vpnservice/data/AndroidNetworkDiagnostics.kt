/*
 * Builds a one-line, human-readable snapshot of the device's networks for logging. The active
 * network comes first with its metered flag, followed by one entry per network the
 * ConnectivityManager lists, all joined with " | ". Failures never escape: they become text inside
 * the returned line.
 */
package com.example.vpnservice.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat

class AndroidNetworkDiagnostics(
    context: Context
) {
    private val connectivityManager =
        ContextCompat.getSystemService(context.applicationContext, ConnectivityManager::class.java)

    fun snapshot(label: String): String {
        // The outer runCatching turns any failure into a "diagnostics-failed" line and logs it, so
        // callers always get a string back.
        return runCatching {
            val cm = connectivityManager
                ?: return@runCatching "$label active=<no ConnectivityManager>"
            val activeNetwork = cm.activeNetwork
            val activeCaps = activeNetwork?.let(cm::getNetworkCapabilities)
            val active = buildLine(
                prefix = label,
                network = activeNetwork,
                capabilities = activeCaps,
                isMeteredHint = cm.isActiveNetworkMetered
            )
            val candidates = runCatching {
                cm.allNetworks.mapIndexed { index, network ->
                    val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
                    // No metered hint is passed for candidates, so their lines omit the metered
                    // field.
                    buildLine(
                        prefix = "candidate[$index]",
                        network = network,
                        capabilities = caps,
                        isMeteredHint = null
                    )
                }
            }.getOrElse { throwable ->
                listOf("candidate-scan failed=${throwable.javaClass.simpleName}:${throwable.message}")
            }
            (listOf(active) + candidates).joinToString(" | ")
        }.getOrElse { throwable ->
            DiagnosticLogStore.e(TAG, "snapshot failed for $label", throwable)
            "$label diagnostics-failed=${throwable.javaClass.simpleName}:${throwable.message}"
        }
    }

    private fun buildLine(
        prefix: String,
        network: Network?,
        capabilities: NetworkCapabilities?,
        isMeteredHint: Boolean?
    ): String {
        if (network == null || capabilities == null) {
            return "$prefix network=$network caps=<none>"
        }
        return buildString {
            append(prefix)
            append(" network=")
            append(network)
            append(" wifi=")
            append(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            append(" cellular=")
            append(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            append(" vpn=")
            append(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            append(" ethernet=")
            append(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            append(" internet=")
            append(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            append(" validated=")
            append(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            // notVpn reports the NOT_VPN capability, which is set on networks that are not VPNs,
            // so it normally reads the opposite of the vpn transport flag.
            append(" notVpn=")
            append(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
            isMeteredHint?.let {
                append(" metered=")
                append(it)
            }
        }
    }

    private companion object {
        const val TAG = "DigitalSolutionsNet"
    }
}
