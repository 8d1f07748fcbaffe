/*
 * Serializable description of one published app build and how to download it.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input.
 */
@Serializable
data class AppReleaseDto(
    val id: Long,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String? = null,
    val fileSizeBytes: Long? = null,
    val releaseNotes: String = "",
    val mandatory: Boolean = false,
    val publishedAtIso: String,
)
