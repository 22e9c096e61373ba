package com.example.vpnservice.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Reference to [VpnViewModel.activatePremium] bound to a view model instance. */
internal class VpnAppActivatePremium(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    VpnViewModel::class.java,
    "activatePremium",
    "activatePremium(Ljava/lang/String;)V",
    0,
), (String) -> Any? {
    /**
     * The code string goes straight to the view model; empty input is not filtered here.
     */
    override fun invoke(code: String) {
        (receiver as VpnViewModel).activatePremium(code)
    }
}
