/*
 * Room row for one cached vehicle, refreshed together with the drivers.
 */
package com.oblelia.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_vehicles")
data class CachedVehicleEntity(
    @PrimaryKey val id: Long,
    val licensePlate: String,
    val label: String,
    val lastKnownOdometer: Int?,
    val inWorkshop: Boolean = false,
    val maintenanceAlert: String? = null,
    val maintenanceSummary: String? = null,
)
