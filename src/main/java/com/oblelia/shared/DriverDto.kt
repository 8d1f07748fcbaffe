/*
 * Serializable driver record with role, active flag, optional license date strings and document
 * count.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and take these values.
 */
@Serializable
data class DriverDto(
    val id: Long,
    val name: String,
    val role: String = "DRIVER",
    val active: Boolean = true,
    val licenseExpiryDate: String? = null,
    val licenseLastCheckedDate: String? = null,
    val documentCount: Int = 0,
)
