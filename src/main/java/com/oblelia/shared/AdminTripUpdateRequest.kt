package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Admin-Korrektur eines Fahrten-Records. Alle Felder optional.
 */
@Serializable
data class AdminTripUpdateRequest(
    val auditedReason: String? = null,
    val fiscalClassification: FiscalClassification? = null,
    val auditNote: String? = null,
    val finalGpsLat: Double? = null,
    val finalGpsLng: Double? = null,
    val odometerEnd: Int? = null,
    val status: TripStatus? = null,
)
