package com.example.vpnservice.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Reference to [VpnViewModel.refresh] bound to a view model instance. */
internal class VpnAppRefresh(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    VpnViewModel::class.java,
    "refresh",
    "refresh()V",
    0,
), () -> Any? {
    /**
     * The cast holds because the constructor stores the view model passed in as receiver.
     */
    override fun invoke() {
        (receiver as VpnViewModel).refresh()
    }
}
