/*
 * Hands every emitted session snapshot to the view model so the view model can update its state.
 */
package com.example.vpnservice.ui

import com.example.vpnservice.data.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStateCollector<T : SessionSnapshot>(
    private val viewModel: VpnViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        this.viewModel.applySessionSnapshot(value)
        // The message is cleared only after the snapshot is applied, so the view model has already
        // received it.
        if (value.pendingMessage != null) {
            this.viewModel.sessionStateStore.clearPendingMessage()
        }
    }
}
