/*
 * One address found by the geocoder: its display text and its point.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

@Serializable
data class GeoSuggestionDto(
    val displayName: String,
    val lat: Double,
    val lng: Double,
)
