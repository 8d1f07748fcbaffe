/*
 * Stores each emitted monitor state in the UI state, applying the copy atomically against the
 * latest value through update.
 */
package com.oblelia.android.ui

import com.oblelia.android.service.MonitorState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FahrtenViewModelMonitorCollector(private val model: FahrtenViewModel) : FlowCollector<MonitorState> {
    override suspend fun emit(state: MonitorState) {
        model._ui.update { old -> old.copy(monitorState = state) }
    }
}
