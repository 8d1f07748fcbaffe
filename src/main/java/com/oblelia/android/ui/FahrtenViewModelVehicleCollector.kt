/*
 * Folds each emitted vehicle list into the UI state and keeps any existing vehicle selection.
 */
package com.oblelia.android.ui

import com.oblelia.android.data.local.CachedVehicleEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FahrtenViewModelVehicleCollector(private val model: FahrtenViewModel) :
    FlowCollector<List<CachedVehicleEntity>> {
    override suspend fun emit(value: List<CachedVehicleEntity>) {
        // An existing selection is kept even when it is missing from the new list. Otherwise the
        // last vehicle is used if listed, else the first, or null when the list is empty.
        model._ui.update { old ->
            val selected = old.selectedVehicleId
                ?: model.repo.prefs.lastVehicleId.takeIf { it > 0 && value.any { v -> v.id == it } }
                ?: value.firstOrNull()?.id
            old.copy(vehicles = value, selectedVehicleId = selected)
        }
    }
}
