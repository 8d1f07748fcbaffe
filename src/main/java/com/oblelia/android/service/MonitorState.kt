/*
 * Immutable snapshot of monitoring status, comparing accumulated stillness seconds against a
 * threshold defaulting to 1200 seconds.
 */
package com.oblelia.android.service

data class MonitorState(
    val isMonitoring: Boolean = false,
    val clientTripId: String? = null,
    val destinationLabel: String = "",
    val stillnessSeconds: Int = 0,
    val thresholdSeconds: Int = 20 * 60,
    val isMoving: Boolean = false,
)
