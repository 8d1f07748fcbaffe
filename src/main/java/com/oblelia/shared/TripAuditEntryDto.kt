/*
 * Serializable record of one admin edit to a single trip field, holding nullable old and new
 * values.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

@Serializable
data class TripAuditEntryDto(
    val id: Long,
    val tripId: Long,
    val adminUser: String,
    val fieldName: String,
    val oldValue: String?,
    val newValue: String?,
    val changedAtIso: String,
    val note: String? = null,
)
