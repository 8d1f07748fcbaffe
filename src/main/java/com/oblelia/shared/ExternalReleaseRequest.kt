/*
 * Serializable record of an external app release and where to download its file.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of decoded input.
 */
@Serializable
data class ExternalReleaseRequest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String? = null,
    val releaseNotes: String = "",
    val mandatory: Boolean = false,
)
