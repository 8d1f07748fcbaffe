/*
 * Copies each emitted count into the UI state's pending count and changes nothing else.
 */
package com.oblelia.android.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FahrtenViewModelCountCollector(private val model: FahrtenViewModel) : FlowCollector<Int> {
    override suspend fun emit(count: Int) {
        model._ui.update { old -> old.copy(pendingSyncCount = count) }
    }
}
