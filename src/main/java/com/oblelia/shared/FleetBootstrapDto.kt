/*
 * Bundles drivers, vehicles, a stop threshold, a destination tolerance and default reason strings
 * into one serializable object.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * When decoded input omits a defaulted field, kotlinx.serialization uses the default shown here.
 */
@Serializable
data class FleetBootstrapDto(
    val drivers: List<DriverDto>,
    val vehicles: List<VehicleDto>,
    val stopThresholdMinutes: Int = 20,
    val destinationToleranceMeters: Double = 250.0,
    val defaultReasons: List<String> = listOf(
        "Kundenbesuch",
        "Lieferung / Abholung",
        "Werkstatt / Service",
        "Baustelle / Einsatz",
        "Materialbeschaffung",
    ),
)
