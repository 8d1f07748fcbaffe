package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Antwort zur Update-Prüfung durch die App.
 */
@Serializable
data class UpdateCheckResponseDto(
    val updateAvailable: Boolean,
    val currentVersionCode: Int,
    val latest: AppReleaseDto? = null
)
