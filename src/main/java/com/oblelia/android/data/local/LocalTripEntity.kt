/*
 * Holds one trip record on the device, keyed by a client-made id with an optional server id, and
 * tracks separately whether its start and its finish have been synced.
 */
package com.oblelia.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The defaults describe a just-started trip: status "IN_PROGRESS", type "BUSINESS", zero stillness
 * minutes, nothing synced, and no end time, closing GPS or match result yet.
 */
@Entity(tableName = "local_trips")
data class LocalTripEntity(
    @PrimaryKey val clientTripId: String,
    val serverTripId: Long? = null,
    val driverId: Long,
    val driverName: String,
    val vehicleId: Long,
    val vehiclePlate: String,
    val odometerStart: Int,
    val declaredDestination: String,
    val declaredLat: Double? = null,
    val declaredLng: Double? = null,
    val rawReason: String,
    val startedAtIso: String,
    val endedAtIso: String? = null,
    val finalGpsLat: Double? = null,
    val finalGpsLng: Double? = null,
    val closeSource: String? = null,
    val stillnessDurationMinutes: Int = 0,
    val status: String = "IN_PROGRESS",
    val startSynced: Boolean = false,
    val finishSynced: Boolean = false,
    val gpsMatchOk: Boolean? = null,
    val gpsDistanceMeters: Double? = null,
    val tripType: String = "BUSINESS"
)
