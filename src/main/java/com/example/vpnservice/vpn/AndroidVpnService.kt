/*
 * Platform VPN service whose teardown closes any held tunnel descriptor and clears it before the
 * base cleanup runs.
 */
package com.example.vpnservice.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor

class AndroidVpnService : VpnService() {
    private var tunnelInterface: ParcelFileDescriptor? = null

    override fun onDestroy() {
        tunnelInterface?.close()
        tunnelInterface = null
        super.onDestroy()
    }
}
