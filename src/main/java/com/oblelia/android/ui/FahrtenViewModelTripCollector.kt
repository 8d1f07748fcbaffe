/*
 * Mirrors the active trip into the UI state and shows a finished-and-saved banner when a running
 * trip disappears, remembering whether the previous emission held a trip.
 */
package com.oblelia.android.ui

import com.oblelia.android.data.local.LocalTripEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FahrtenViewModelTripCollector(
    private val model: FahrtenViewModel,
) : FlowCollector<LocalTripEntity?> {
    private var hadActiveTrip = false

    override suspend fun emit(trip: LocalTripEntity?) {
        model._ui.update { old ->
            val justFinished = hadActiveTrip && trip == null
            old.copy(
                activeTrip = trip,
                statusMessage = if (justFinished) "Fahrt beendet & gespeichert" else old.statusMessage,
            )
        }
        // The flag is set only after the update, so the check compares against the previous
        // emission. A trip followed by null sets the banner once; further nulls keep the old
        // banner.
        hadActiveTrip = trip != null
    }
}
