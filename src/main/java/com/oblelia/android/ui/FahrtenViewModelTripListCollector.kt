/*
 * Replaces the recent-trip list in the UI state with each emitted list and leaves every other
 * field untouched.
 */
package com.oblelia.android.ui

import com.oblelia.android.data.local.LocalTripEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FahrtenViewModelTripListCollector(private val model: FahrtenViewModel) :
    FlowCollector<List<LocalTripEntity>> {
    override suspend fun emit(value: List<LocalTripEntity>) {
        model._ui.update { old -> old.copy(recentTrips = value) }
    }
}
