/*
 * Holds a vehicle's identity, odometer, status flags and service-due data as a serializable value
 * object; dates travel as plain strings.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Every field except id and licensePlate has a default, so decoding tolerates missing keys.
 */
@Serializable
data class VehicleDto(
    val id: Long,
    val licensePlate: String,
    val label: String = "",
    val lastKnownOdometer: Int? = null,
    val active: Boolean = true,
    val pickerlDueDate: String? = null,
    val nextServiceDate: String? = null,
    val nextServiceKm: Int? = null,
    val inWorkshop: Boolean = false,
    val maintenanceAlert: String? = null,
    val maintenanceSummary: String? = null,
    val notes: String = "",
)
