package com.example.vpnservice.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Reference to [VpnViewModel.selectServer] bound to a view model instance. */
internal class VpnAppSelectServer(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    VpnViewModel::class.java,
    "selectServer",
    "selectServer(Ljava/lang/String;)V",
    0,
), (String) -> Any? {
    /**
     * Passes the server id through unchanged; the view model does any validation.
     */
    override fun invoke(serverId: String) {
        (receiver as VpnViewModel).selectServer(serverId)
    }
}
