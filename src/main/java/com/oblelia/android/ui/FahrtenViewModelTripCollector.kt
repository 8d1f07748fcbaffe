/*
 * Mirrors the active trip into the UI state and shows a finished-and-saved banner when a running
 * trip disappears, remembering the previous emission in a ref passed in by the caller.
 */
package com.oblelia.android.ui

import com.oblelia.android.data.local.LocalTripEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FahrtenViewModelTripCollector(
    private val model: FahrtenViewModel,
    private val hadActiveTrip: Ref.BooleanRef,
) : FlowCollector<LocalTripEntity?> {
    override suspend fun emit(trip: LocalTripEntity?) {
        model._ui.update { old ->
            val justFinished = hadActiveTrip.element && trip == null
            old.copy(
                activeTrip = trip,
                statusMessage = if (justFinished) "Fahrt beendet & gespeichert" else old.statusMessage,
            )
        }
        // The flag is set only after the update, so the check compares against the previous
        // emission. A trip followed by null sets the banner once; further nulls keep the old
        // banner.
        hadActiveTrip.element = trip != null
    }
}
