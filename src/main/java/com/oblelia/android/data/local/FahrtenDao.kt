/*
 * Room queries over local trips and the cached driver and vehicle lists. A trip counts as open
 * while its status is IN_PROGRESS, and the most recently started open trip is the active one. A
 * trip is pending sync while its start is not synced, or it has ended and its finish is not
 * synced. Queries returning Flow re-emit whenever their table changes, while suspend queries
 * read once. Fleet data is always replaced wholesale, never merged.
 */
package com.oblelia.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface FahrtenDao {
    /**
     * Returns only the newest open trip; older open trips stay stored but are not returned.
     */
    @Query("SELECT * FROM local_trips WHERE status = 'IN_PROGRESS' ORDER BY startedAtIso DESC LIMIT 1")
    suspend fun getActiveTrip(): LocalTripEntity?

    @Query("SELECT * FROM local_trips ORDER BY startedAtIso DESC")
    fun observeRecentTrips(): Flow<List<LocalTripEntity>>

    /**
     * Uses the same filter as getActiveTrip, so both must change together.
     */
    @Query("SELECT * FROM local_trips WHERE status = 'IN_PROGRESS' ORDER BY startedAtIso DESC LIMIT 1")
    fun observeActiveTrip(): Flow<LocalTripEntity?>

    @Query("SELECT COUNT(*) FROM local_trips WHERE startSynced = 0 OR (endedAtIso IS NOT NULL AND finishSynced = 0)")
    fun observePendingSyncCount(): Flow<Int>

    @Upsert
    suspend fun upsertTrip(trip: LocalTripEntity)

    /**
     * Oldest first, so trips are handed out in the order they were started.
     */
    @Query("SELECT * FROM local_trips WHERE startSynced = 0 OR (endedAtIso IS NOT NULL AND finishSynced = 0) ORDER BY startedAtIso ASC")
    suspend fun getPendingSyncTrips(): List<LocalTripEntity>

    @Query("SELECT * FROM cached_drivers ORDER BY name ASC")
    fun observeDrivers(): Flow<List<CachedDriverEntity>>

    @Query("SELECT * FROM cached_vehicles ORDER BY licensePlate ASC")
    fun observeVehicles(): Flow<List<CachedVehicleEntity>>

    /**
     * REPLACE overwrites rows that share an id. Inside replaceFleet the table is already empty, so
     * for duplicate ids in the list the last one wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDrivers(drivers: List<CachedDriverEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVehicles(vehicles: List<CachedVehicleEntity>)

    @Query("DELETE FROM cached_drivers")
    suspend fun clearDrivers()

    @Query("DELETE FROM cached_vehicles")
    suspend fun clearVehicles()

    /**
     * All four steps run in one transaction, so observers never see an empty or half-filled fleet,
     * and a failing insert rolls the clears back.
     */
    @Transaction
    suspend fun replaceFleet(drivers: List<CachedDriverEntity>, vehicles: List<CachedVehicleEntity>) {
        clearDrivers()
        insertDrivers(drivers)
        clearVehicles()
        insertVehicles(vehicles)
    }

    @Query("SELECT * FROM local_trips WHERE clientTripId = :clientTripId LIMIT 1")
    suspend fun getTripByClientId(clientTripId: String): LocalTripEntity?
}
