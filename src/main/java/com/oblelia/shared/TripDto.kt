/*
 * Holds one trip as a kotlinx-serializable record; its defaults describe a just-started trip with
 * status IN_PROGRESS and no end time, end odometer, GPS check or audit result.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input, and are left out when encoding
 * unless the Json instance sets encodeDefaults.
 */
@Serializable
data class TripDto(
    val id: Long,
    val clientTripId: String,
    val startedAtIso: String,
    val endedAtIso: String? = null,
    val driverId: Long,
    val driverName: String,
    val vehicleId: Long,
    val vehiclePlate: String,
    val odometerStart: Int,
    val odometerEnd: Int? = null,
    val distanceKm: Int? = null,
    val odometerWarning: String? = null,
    val declaredDestination: String,
    val declaredLat: Double? = null,
    val declaredLng: Double? = null,
    val finalGpsLat: Double? = null,
    val finalGpsLng: Double? = null,
    val gpsDistanceMeters: Double? = null,
    val gpsMatchOk: Boolean? = null,
    val rawReason: String,
    val auditedReason: String? = null,
    val fiscalClassification: FiscalClassification = FiscalClassification.UNCLASSIFIED,
    val auditNote: String? = null,
    val status: TripStatus = TripStatus.IN_PROGRESS,
    val closeSource: TripCloseSource? = null,
    val tripType: TripCategory = TripCategory.BUSINESS
) {
    /**
     * Uses auditedReason unless it is null or blank, so an audited reason of only spaces falls
     * back to rawReason; having no backing field, it is recomputed on each read and is not
     * serialized.
     */
    val effectiveReason: String get() = auditedReason?.takeIf { it.isNotBlank() } ?: rawReason
}
