/*
 * Folds each emitted driver list into the view model's UI state, choosing both the selected driver
 * and the locked driver.
 */
package com.oblelia.android.ui

import com.oblelia.android.data.local.CachedDriverEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FahrtenViewModelDriverCollector(private val model: FahrtenViewModel) :
    FlowCollector<List<CachedDriverEntity>> {
    override suspend fun emit(value: List<CachedDriverEntity>) {
        model._ui.update { old ->
            // The assigned driver only counts if it is present in the current driver list.
            val locked = model.repo.prefs.assignedDriverId.takeIf { it > 0 && value.any { d -> d.id == it } }
            // Priority runs from an enabled lock to the existing selection, then the assigned
            // driver, then the last driver if still listed, and finally the first entry. For
            // example, with the lock off, nothing selected, assigned id 0 and last id 7 absent
            // from [3, 5], driver 3 is selected; an empty list gives null.
            val selected = when {
                model.repo.prefs.driverLockEnabled && locked != null -> locked
                old.selectedDriverId != null -> old.selectedDriverId
                locked != null -> locked
                else -> model.repo.prefs.lastDriverId.takeIf { it > 0 && value.any { d -> d.id == it } }
                    ?: value.firstOrNull()?.id
            }
            old.copy(drivers = value, selectedDriverId = selected, assignedDriverId = locked)
        }
    }
}
