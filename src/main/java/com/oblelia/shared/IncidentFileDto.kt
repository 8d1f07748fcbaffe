package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Metadaten einer Datei zu einem Vorfall (Standard: Schadensfoto als JPEG).
 */
@Serializable
data class IncidentFileDto(
    val id: Long,
    val incidentId: Long,
    val fileType: String = "DAMAGE_PHOTO",
    val fileName: String,
    val fileUrl: String,
    val mimeType: String = "image/jpeg",
    val uploadedAtIso: String,
)
