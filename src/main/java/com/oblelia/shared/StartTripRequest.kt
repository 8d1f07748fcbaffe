/*
 * Serializable payload carrying the values needed to start a trip for a driver and vehicle.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input and then decode as empty strings, null
 * coordinates or a business trip.
 */
@Serializable
data class StartTripRequest(
    val clientTripId: String,
    val driverId: Long,
    val vehicleId: Long,
    val odometerStart: Int,
    val declaredDestination: String = "",
    val declaredLat: Double? = null,
    val declaredLng: Double? = null,
    val rawReason: String = "",
    val startedAtIso: String,
    val tripType: TripCategory = TripCategory.BUSINESS,
)
