/*
 * Coordinates trip, fleet and incident data between a local DAO, app preferences and the fleet
 * API, with a separate address search provider for geocoding. Screens read the DAO-backed flows,
 * while writes always land in the local store first and are then pushed to the server. When a push
 * fails, TripSyncWorker is enqueued so syncPendingTrips can retry later. A trip's start must reach
 * the server before its finish is sent, and server replies are written back into the same local
 * row. One shared instance is built lazily through getInstance.
 */
package com.oblelia.android.data

import android.content.Context
import com.oblelia.android.data.local.AppPreferences
import com.oblelia.android.data.local.CachedDriverEntity
import com.oblelia.android.data.local.CachedVehicleEntity
import com.oblelia.android.data.local.FahrtenDao
import com.oblelia.android.data.local.FahrtenDatabase
import com.oblelia.android.data.local.LocalTripEntity
import com.oblelia.android.data.remote.AddressSearchProvider
import com.oblelia.android.data.remote.FleetApiClient
import com.oblelia.android.data.remote.IncidentAttachmentPayload
import com.oblelia.android.data.remote.PhotonAddressSearchProvider
import com.oblelia.android.data.sync.TripSyncWorker
import com.oblelia.shared.CompanyProfileDto
import com.oblelia.shared.FinishTripRequest
import com.oblelia.shared.FleetBootstrapDto
import com.oblelia.shared.GeoSuggestionDto
import com.oblelia.shared.IncidentDto
import com.oblelia.shared.StartTripRequest
import com.oblelia.shared.TripCategory
import com.oblelia.shared.TripCloseSource
import com.oblelia.shared.UpdateCheckResponseDto
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * The constructor is private, so instances come only from getInstance in the companion.
 */
class FahrtenRepository private constructor(
    private val appContext: Context,
    private val dao: FahrtenDao,
    val prefs: AppPreferences,
    private val api: FleetApiClient,
    private val addressSearch: AddressSearchProvider,
) {
    /**
     * These flows are taken once from the DAO, so any upsertTrip or replaceFleet call below shows
     * up in them without further work here.
     */
    val drivers: Flow<List<CachedDriverEntity>> = dao.observeDrivers()
    val vehicles: Flow<List<CachedVehicleEntity>> = dao.observeVehicles()
    val activeTrip: Flow<LocalTripEntity?> = dao.observeActiveTrip()
    val recentTrips: Flow<List<LocalTripEntity>> = dao.observeRecentTrips()
    val pendingSyncCount: Flow<Int> = dao.observePendingSyncCount()

    /**
     * Any exception from the fetch or the local writes is returned as a failed Result instead of
     * being thrown; if the fetch itself fails, nothing local is changed.
     */
    suspend fun refreshFleet(): Result<FleetBootstrapDto> =
        runCatching {
            val bootstrap = api.fetchBootstrap()
            // The threshold is saved before the fleet tables are replaced, so a failure in
            // replaceFleet still leaves the new threshold stored.
            prefs.stopThresholdMinutes = bootstrap.stopThresholdMinutes
            dao.replaceFleet(
                bootstrap.drivers.map {
                    CachedDriverEntity(it.id, it.name, it.role)
                },
                bootstrap.vehicles.map {
                    CachedVehicleEntity(
                        id = it.id,
                        licensePlate = it.licensePlate,
                        label = it.label,
                        lastKnownOdometer = it.lastKnownOdometer,
                        inWorkshop = it.inWorkshop,
                        maintenanceAlert = it.maintenanceAlert,
                        maintenanceSummary = it.maintenanceSummary,
                    )
                },
            )
            bootstrap
        }

    /**
     * Unlike the API calls here, address search and reverse geocoding are not wrapped in
     * runCatching, so provider exceptions reach the caller.
     */
    suspend fun searchAddress(query: String): List<GeoSuggestionDto> = addressSearch.search(query)

    suspend fun reverseGeocode(lat: Double, lng: Double): String? =
        addressSearch.reverseGeocode(lat, lng)

    suspend fun checkForUpdate(currentVersionCode: Int): Result<UpdateCheckResponseDto> =
        runCatching { api.checkForUpdate(currentVersionCode) }

    suspend fun fetchCompanyProfile(): Result<CompanyProfileDto> =
        runCatching { api.fetchCompanyProfile() }

    suspend fun submitIncident(
        vehicleId: Long,
        driverId: Long,
        description: String,
        locationText: String?,
        gpsLat: Double?,
        gpsLng: Double?,
        attachments: List<IncidentAttachmentPayload>,
    ): Result<IncidentDto> = runCatching {
        // The device clock sets occurredAtIso at submission time, in the ISO-8601 UTC form that
        // Instant.toString produces.
        api.submitIncident(
            vehicleId = vehicleId,
            driverId = driverId,
            description = description,
            locationText = locationText.orEmpty(),
            gpsLat = gpsLat,
            gpsLng = gpsLng,
            occurredAtIso = Instant.now().toString(),
            attachments = attachments,
        )
    }

    fun resolveApkUrl(apkUrl: String): String = api.resolveFullUrl(apkUrl)

    suspend fun startTrip(
        driver: CachedDriverEntity,
        vehicle: CachedVehicleEntity,
        odometerStart: Int,
        declaredDestination: String,
        declaredLat: Double?,
        declaredLng: Double?,
        rawReason: String,
        tripType: TripCategory = TripCategory.BUSINESS,
    ): LocalTripEntity {
        // The chosen driver and vehicle are remembered before the trip is built, so they are kept
        // even if the sync below fails.
        prefs.lastDriverId = driver.id
        prefs.lastVehicleId = vehicle.id

        val isPrivate = tripType == TripCategory.PRIVATE
        val now = Instant.now().toString()

        // Private trips are stored as already finished, with destination and reason hidden.
        val trip = LocalTripEntity(
            clientTripId = UUID.randomUUID().toString(),
            driverId = driver.id,
            driverName = driver.name,
            vehicleId = vehicle.id,
            vehiclePlate = vehicle.licensePlate,
            odometerStart = odometerStart,
            declaredDestination = if (isPrivate) "Privatfahrt (Ziel ausgeblendet)" else declaredDestination.trim(),
            declaredLat = if (isPrivate) null else declaredLat,
            declaredLng = if (isPrivate) null else declaredLng,
            rawReason = if (isPrivate) "Privatfahrt" else rawReason.trim(),
            startedAtIso = now,
            endedAtIso = if (isPrivate) now else null,
            status = if (isPrivate) "FINISHED" else "IN_PROGRESS",
            startSynced = false,
            finishSynced = isPrivate,
            tripType = tripType.name,
            closeSource = if (isPrivate) "PRIVATE_ODO_ONLY" else null,
        )
        // The row is written before any network call, so the trip exists locally even offline;
        // trySyncTripStart never throws and reports failure as false, which triggers the
        // background worker.
        dao.upsertTrip(trip)
        val synced = trySyncTripStart(trip)
        if (!synced) TripSyncWorker.enqueue(appContext)
        // The row is read back so the caller gets the serverId and sync flags written by a
        // successful start sync, with the in-memory trip as fallback.
        return dao.getTripByClientId(trip.clientTripId) ?: trip
    }

    suspend fun finishTrip(
        clientTripId: String,
        finalGpsLat: Double?,
        finalGpsLng: Double?,
        closeSource: TripCloseSource,
        stillnessDurationMinutes: Int,
    ): LocalTripEntity? {
        // An unknown clientTripId returns null with no changes; the status is not checked, so
        // calling this on a finished trip rewrites its end data and marks the finish as unsynced
        // again.
        val active = dao.getTripByClientId(clientTripId) ?: return null
        val finished = active.copy(
            endedAtIso = Instant.now().toString(),
            finalGpsLat = finalGpsLat,
            finalGpsLng = finalGpsLng,
            closeSource = closeSource.name,
            stillnessDurationMinutes = stillnessDurationMinutes,
            status = "FINISHED",
            finishSynced = false,
        )
        dao.upsertTrip(finished)
        // This pushes the whole pending queue rather than only this trip, so a trip whose start
        // never synced gets its start sent first, then its finish.
        val synced = syncPendingTrips()
        if (!synced) TripSyncWorker.enqueue(appContext)
        return dao.getTripByClientId(clientTripId) ?: finished
    }

    /**
     * Returns true only if every pending trip fully synced. Example: a business trip with
     * startSynced false and an end time set triggers a start call, a re-read and then a finish
     * call; if the start call fails, allOk becomes false and that trip's finish is not attempted,
     * while later trips are still processed.
     */
    suspend fun syncPendingTrips(): Boolean {
        var allOk = true
        dao.getPendingSyncTrips().forEach { trip ->
            var current = trip
            if (!current.startSynced) {
                if (!trySyncTripStart(current)) {
                    allOk = false
                    return@forEach
                }
                // The re-read picks up the row written by trySyncTripStart; for a private trip
                // this carries finishSynced true, so no finish request is sent for it.
                current = dao.getTripByClientId(current.clientTripId) ?: current
            }
            if (current.endedAtIso != null && !current.finishSynced) {
                if (!trySyncTripFinish(current)) allOk = false
            }
        }
        return allOk
    }

    private suspend fun trySyncTripStart(trip: LocalTripEntity): Boolean {
        return runCatching {
            // The request carries the local clientTripId so the server can match later finish
            // calls; a stored tripType that is not a TripCategory name is sent as BUSINESS.
            val dto = api.startTrip(
                StartTripRequest(
                    clientTripId = trip.clientTripId,
                    driverId = trip.driverId,
                    vehicleId = trip.vehicleId,
                    odometerStart = trip.odometerStart,
                    declaredDestination = trip.declaredDestination,
                    declaredLat = trip.declaredLat,
                    declaredLng = trip.declaredLng,
                    rawReason = trip.rawReason,
                    startedAtIso = trip.startedAtIso,
                    tripType = runCatching { TripCategory.valueOf(trip.tripType) }.getOrDefault(TripCategory.BUSINESS),
                ),
            )
            // Private trips are marked fully synced once their start is accepted, since they were
            // stored as finished from the beginning.
            dao.upsertTrip(
                trip.copy(
                    serverTripId = dto.id,
                    startSynced = true,
                    finishSynced = if (trip.tripType == TripCategory.PRIVATE.name) true else trip.finishSynced,
                ),
            )
            true
        }.getOrDefault(false)
    }

    private suspend fun trySyncTripFinish(trip: LocalTripEntity): Boolean {
        return runCatching {
            // A missing end time falls back to now, and a missing closeSource is sent as
            // AUTO_STILLNESS_20M; a stored closeSource that is not a valid name throws inside
            // runCatching, so the method returns false.
            val endedAt = trip.endedAtIso ?: Instant.now().toString()
            val dto = api.finishTripByClientId(
                clientTripId = trip.clientTripId,
                payload = FinishTripRequest(
                    finalGpsLat = trip.finalGpsLat,
                    finalGpsLng = trip.finalGpsLng,
                    endedAtIso = endedAt,
                    closeSource = trip.closeSource?.let { TripCloseSource.valueOf(it) }
                        ?: TripCloseSource.AUTO_STILLNESS_20M,
                    stillnessDurationMinutes = trip.stillnessDurationMinutes,
                ),
            )
            // The server's status, GPS match result and distance overwrite the local values, with
            // status stored as the enum name.
            dao.upsertTrip(
                trip.copy(
                    serverTripId = dto.id,
                    status = dto.status.name,
                    finishSynced = true,
                    gpsMatchOk = dto.gpsMatchOk,
                    gpsDistanceMeters = dto.gpsDistanceMeters,
                ),
            )
            true
        }.getOrDefault(false)
    }

    companion object {
        /**
         * Double-checked locking: the volatile field lets the unlocked check see a finished
         * instance, and the second check inside synchronized ensures only one repository is built.
         */
        @Volatile
        private var instance: FahrtenRepository? = null

        fun getInstance(context: Context): FahrtenRepository =
            instance ?: synchronized(this) {
                instance ?: run {
                    // The application context is kept so the shared instance holds the application
                    // context rather than the one passed in, such as an activity.
                    val app = context.applicationContext
                    val db = FahrtenDatabase.getInstance(app)
                    val prefs = AppPreferences(app)
                    FahrtenRepository(
                        appContext = app,
                        dao = db.dao(),
                        prefs = prefs,
                        api = FleetApiClient(prefs),
                        addressSearch = PhotonAddressSearchProvider(),
                    ).also { instance = it }
                }
            }
    }
}
