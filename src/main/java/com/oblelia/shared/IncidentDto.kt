/*
 * Holds one incident as a serializable record of vehicle, driver, time, optional GPS, status and
 * attached files.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * When a payload leaves a field out, decoding uses its default, so status becomes "OPEN" and
 * missing coordinates stay null.
 */
@Serializable
data class IncidentDto(
    val id: Long,
    val vehicleId: Long,
    val vehiclePlate: String = "",
    val driverId: Long,
    val driverName: String = "",
    val occurredAtIso: String,
    val gpsLat: Double? = null,
    val gpsLng: Double? = null,
    val locationText: String = "",
    val description: String = "",
    val status: String = "OPEN",
    val createdAtIso: String = "",
    val files: List<IncidentFileDto> = emptyList()
)
