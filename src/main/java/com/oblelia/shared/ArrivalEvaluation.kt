/*
 * Pairs a distance in meters with a within-tolerance verdict; both nullable.
 */
package com.oblelia.shared

data class ArrivalEvaluation(
    val distanceMeters: Double?,
    val withinTolerance: Boolean?,
)
