/*
 * Serializable request data holding optional final GPS coordinates and the end time as a string.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Only endedAtIso has no default; the other fields may be omitted.
 */
@Serializable
data class FinishTripRequest(
    val finalGpsLat: Double? = null,
    val finalGpsLng: Double? = null,
    val endedAtIso: String,
    val closeSource: TripCloseSource = TripCloseSource.AUTO_STILLNESS_20M,
    val stillnessDurationMinutes: Int = 20
)
