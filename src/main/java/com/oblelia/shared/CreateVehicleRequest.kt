/*
 * Serializable request for a new vehicle keyed by license plate; label may be omitted from input.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

@Serializable
data class CreateVehicleRequest(
    val licensePlate: String,
    val label: String = "",
)
