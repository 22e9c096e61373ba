package com.example.vpnservice.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Reference to [VpnViewModel.disconnect] bound to a view model instance. */
internal class VpnAppDisconnect(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    VpnViewModel::class.java,
    "disconnect",
    "disconnect()V",
    0,
), () -> Any? {
    /**
     * Receiver must be a VpnViewModel, or the cast throws ClassCastException.
     */
    override fun invoke() {
        (receiver as VpnViewModel).disconnect()
    }
}
