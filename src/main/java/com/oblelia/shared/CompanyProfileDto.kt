package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Anbieter-/Firmenstammdaten.
 */
@Serializable
data class CompanyProfileDto(
    val companyName: String = "",
    val taxId: String = "",
    val street: String = "",
    val postalCode: String = "",
    val city: String = "",
    val country: String = "Österreich",
    val phone: String = "",
    val email: String = "",
    val website: String = "",
    val reportFooterNote: String = "",
    val hasLogo: Boolean = false,
    val logoUrl: String? = null,
    val updatedAtIso: String? = null,
)
