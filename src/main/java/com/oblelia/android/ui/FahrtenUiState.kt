/*
 * Holds one immutable snapshot of everything the trip-logging screen shows: cached drivers and
 * vehicles, the chosen driver, vehicle and destination, address search results, odometer and
 * reason input, the active and recent trips, pending sync count, monitoring state, server
 * settings, messages, app-update progress and driver-lock flags. As a data class with a default
 * for every field, it is changed by `copy` with only the fields that change, so each change gives
 * a new instance.
 */
package com.oblelia.android.ui

import com.oblelia.android.data.local.CachedDriverEntity
import com.oblelia.android.data.local.CachedVehicleEntity
import com.oblelia.android.data.local.LocalTripEntity
import com.oblelia.android.service.MonitorState
import com.oblelia.shared.AppReleaseDto
import com.oblelia.shared.GeoSuggestionDto
import com.oblelia.shared.TripCategory
import java.io.File

/**
 * A fresh instance means nothing is selected, the trip type is business, and `reasonInput` equals
 * the first entry of `defaultReasons`, so a prefilled reason always matches a list item. The
 * selected IDs are plain values and are not checked against `drivers` or `vehicles` here, and
 * `updateDownloadProgress` starts at 0f.
 */
data class FahrtenUiState(
    val drivers: List<CachedDriverEntity> = emptyList(),
    val vehicles: List<CachedVehicleEntity> = emptyList(),
    val selectedDriverId: Long? = null,
    val selectedVehicleId: Long? = null,
    val destinationQuery: String = "",
    val selectedDestination: GeoSuggestionDto? = null,
    val addressSuggestions: List<GeoSuggestionDto> = emptyList(),
    val isSearchingAddress: Boolean = false,
    val odometerInput: String = "",
    val selectedTripType: TripCategory = TripCategory.BUSINESS,
    val reasonInput: String = "Kundenbesuch",
    val defaultReasons: List<String> = listOf(
        "Kundenbesuch",
        "Lieferung / Abholung",
        "Werkstatt / Service",
        "Baustelle / Einsatz",
        "Materialbeschaffung"
    ),
    val notdienstReasons: List<String> = listOf(
        "Notdienst / Störung",
        "Heizungsausfall",
        "Rohrbruch / Wasser",
        "Elektro-Notfall",
        "Notfall-Einsatz"
    ),
    val activeTrip: LocalTripEntity? = null,
    val recentTrips: List<LocalTripEntity> = emptyList(),
    val pendingSyncCount: Int = 0,
    val monitorState: MonitorState = MonitorState(),
    val isLoadingFleet: Boolean = false,
    val serverBaseUrl: String = "",
    val fleetApiKey: String = "",
    val companyName: String = "",
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val availableUpdate: AppReleaseDto? = null,
    val showUpdateDialog: Boolean = false,
    val isCheckingUpdate: Boolean = false,
    val isDownloadingUpdate: Boolean = false,
    val updateDownloadProgress: Float = 0f,
    val updateMessage: String? = null,
    val downloadedApkFile: File? = null,
    /** Driver-Lock aktiviert */
    val driverLockEnabled: Boolean = false,
    /** Driver-ID die dem aktuellen Tablet/Gerät zugewiesen ist */
    val assignedDriverId: Long? = null,
    /** PIN für den Driver-Lock gesetzt */
    val hasDriverLockPin: Boolean = false,
    /** Vorfallmeldung wird übermittelt */
    val isSubmittingIncident: Boolean = false,
)
