/*
 * The concrete FahrtenDao behind FahrtenDatabase_Impl, in the shape Room 2.7 generates. Reads run
 * on a reader connection through performSuspending; Flow queries are built with createFlow on
 * their table, so the invalidation tracker re-runs them whenever that table changes. Trips are
 * written through an upsert adapter (insert, and update by clientTripId on conflict), the fleet
 * through INSERT OR REPLACE adapters, and replaceFleet runs the interface's four steps inside one
 * transaction.
 */
package com.oblelia.android.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FahrtenDao_Impl(
  __db: RoomDatabase,
) : FahrtenDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedDriverEntity: EntityInsertAdapter<CachedDriverEntity>

  private val __insertAdapterOfCachedVehicleEntity: EntityInsertAdapter<CachedVehicleEntity>

  private val __upsertAdapterOfLocalTripEntity: EntityUpsertAdapter<LocalTripEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCachedDriverEntity = object : EntityInsertAdapter<CachedDriverEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `cached_drivers` (`id`,`name`,`role`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedDriverEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.role)
      }
    }
    this.__insertAdapterOfCachedVehicleEntity = object : EntityInsertAdapter<CachedVehicleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `cached_vehicles` (`id`,`licensePlate`,`label`,`lastKnownOdometer`,`inWorkshop`,`maintenanceAlert`,`maintenanceSummary`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedVehicleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.licensePlate)
        statement.bindText(3, entity.label)
        val _tmpLastKnownOdometer: Int? = entity.lastKnownOdometer
        if (_tmpLastKnownOdometer == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpLastKnownOdometer.toLong())
        }
        statement.bindLong(5, if (entity.inWorkshop) 1L else 0L)
        bindNullableText(statement, 6, entity.maintenanceAlert)
        bindNullableText(statement, 7, entity.maintenanceSummary)
      }
    }
    this.__upsertAdapterOfLocalTripEntity = EntityUpsertAdapter<LocalTripEntity>(object :
        EntityInsertAdapter<LocalTripEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `local_trips` (`clientTripId`,`serverTripId`,`driverId`,`driverName`,`vehicleId`,`vehiclePlate`,`odometerStart`,`declaredDestination`,`declaredLat`,`declaredLng`,`rawReason`,`startedAtIso`,`endedAtIso`,`finalGpsLat`,`finalGpsLng`,`closeSource`,`stillnessDurationMinutes`,`status`,`startSynced`,`finishSynced`,`gpsMatchOk`,`gpsDistanceMeters`,`tripType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalTripEntity) {
        bindLocalTripEntity(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<LocalTripEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `local_trips` SET `clientTripId` = ?,`serverTripId` = ?,`driverId` = ?,`driverName` = ?,`vehicleId` = ?,`vehiclePlate` = ?,`odometerStart` = ?,`declaredDestination` = ?,`declaredLat` = ?,`declaredLng` = ?,`rawReason` = ?,`startedAtIso` = ?,`endedAtIso` = ?,`finalGpsLat` = ?,`finalGpsLng` = ?,`closeSource` = ?,`stillnessDurationMinutes` = ?,`status` = ?,`startSynced` = ?,`finishSynced` = ?,`gpsMatchOk` = ?,`gpsDistanceMeters` = ?,`tripType` = ? WHERE `clientTripId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LocalTripEntity) {
        bindLocalTripEntity(statement, entity)
        statement.bindText(24, entity.clientTripId)
      }
    })
  }

  public override suspend fun upsertTrip(trip: LocalTripEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfLocalTripEntity.upsert(_connection, trip)
  }

  public override suspend fun insertDrivers(drivers: List<CachedDriverEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedDriverEntity.insert(_connection, drivers)
  }

  public override suspend fun insertVehicles(vehicles: List<CachedVehicleEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedVehicleEntity.insert(_connection, vehicles)
  }

  public override suspend fun replaceFleet(drivers: List<CachedDriverEntity>,
      vehicles: List<CachedVehicleEntity>): Unit = performInTransactionSuspending(__db) {
    super.replaceFleet(drivers, vehicles)
  }

  public override suspend fun getActiveTrip(): LocalTripEntity? {
    val _sql: String =
        "SELECT * FROM local_trips WHERE status = 'IN_PROGRESS' ORDER BY startedAtIso DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) readLocalTripEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRecentTrips(): Flow<List<LocalTripEntity>> {
    val _sql: String = "SELECT * FROM local_trips ORDER BY startedAtIso DESC"
    return createFlow(__db, false, arrayOf("local_trips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LocalTripEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readLocalTripEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActiveTrip(): Flow<LocalTripEntity?> {
    val _sql: String =
        "SELECT * FROM local_trips WHERE status = 'IN_PROGRESS' ORDER BY startedAtIso DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("local_trips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) readLocalTripEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePendingSyncCount(): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM local_trips WHERE startSynced = 0 OR (endedAtIso IS NOT NULL AND finishSynced = 0)"
    return createFlow(__db, false, arrayOf("local_trips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingSyncTrips(): List<LocalTripEntity> {
    val _sql: String =
        "SELECT * FROM local_trips WHERE startSynced = 0 OR (endedAtIso IS NOT NULL AND finishSynced = 0) ORDER BY startedAtIso ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LocalTripEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readLocalTripEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeDrivers(): Flow<List<CachedDriverEntity>> {
    val _sql: String = "SELECT * FROM cached_drivers ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("cached_drivers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _result: MutableList<CachedDriverEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(CachedDriverEntity(_stmt.getLong(_columnIndexOfId),
              _stmt.getText(_columnIndexOfName), _stmt.getText(_columnIndexOfRole)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeVehicles(): Flow<List<CachedVehicleEntity>> {
    val _sql: String = "SELECT * FROM cached_vehicles ORDER BY licensePlate ASC"
    return createFlow(__db, false, arrayOf("cached_vehicles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLicensePlate: Int = getColumnIndexOrThrow(_stmt, "licensePlate")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfLastKnownOdometer: Int = getColumnIndexOrThrow(_stmt, "lastKnownOdometer")
        val _columnIndexOfInWorkshop: Int = getColumnIndexOrThrow(_stmt, "inWorkshop")
        val _columnIndexOfMaintenanceAlert: Int = getColumnIndexOrThrow(_stmt, "maintenanceAlert")
        val _columnIndexOfMaintenanceSummary: Int = getColumnIndexOrThrow(_stmt,
            "maintenanceSummary")
        val _result: MutableList<CachedVehicleEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(CachedVehicleEntity(
            id = _stmt.getLong(_columnIndexOfId),
            licensePlate = _stmt.getText(_columnIndexOfLicensePlate),
            label = _stmt.getText(_columnIndexOfLabel),
            lastKnownOdometer = if (_stmt.isNull(_columnIndexOfLastKnownOdometer)) null else
                _stmt.getLong(_columnIndexOfLastKnownOdometer).toInt(),
            inWorkshop = _stmt.getLong(_columnIndexOfInWorkshop).toInt() != 0,
            maintenanceAlert = if (_stmt.isNull(_columnIndexOfMaintenanceAlert)) null else
                _stmt.getText(_columnIndexOfMaintenanceAlert),
            maintenanceSummary = if (_stmt.isNull(_columnIndexOfMaintenanceSummary)) null else
                _stmt.getText(_columnIndexOfMaintenanceSummary),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearDrivers() {
    val _sql: String = "DELETE FROM cached_drivers"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearVehicles() {
    val _sql: String = "DELETE FROM cached_vehicles"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTripByClientId(clientTripId: String): LocalTripEntity? {
    val _sql: String = "SELECT * FROM local_trips WHERE clientTripId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, clientTripId)
        if (_stmt.step()) readLocalTripEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the 23 columns of local_trips in table order, for both the insert and the update half
   * of the upsert adapter.
   */
  private fun bindLocalTripEntity(statement: SQLiteStatement, entity: LocalTripEntity) {
    statement.bindText(1, entity.clientTripId)
    bindNullableLong(statement, 2, entity.serverTripId)
    statement.bindLong(3, entity.driverId)
    statement.bindText(4, entity.driverName)
    statement.bindLong(5, entity.vehicleId)
    statement.bindText(6, entity.vehiclePlate)
    statement.bindLong(7, entity.odometerStart.toLong())
    statement.bindText(8, entity.declaredDestination)
    bindNullableDouble(statement, 9, entity.declaredLat)
    bindNullableDouble(statement, 10, entity.declaredLng)
    statement.bindText(11, entity.rawReason)
    statement.bindText(12, entity.startedAtIso)
    bindNullableText(statement, 13, entity.endedAtIso)
    bindNullableDouble(statement, 14, entity.finalGpsLat)
    bindNullableDouble(statement, 15, entity.finalGpsLng)
    bindNullableText(statement, 16, entity.closeSource)
    statement.bindLong(17, entity.stillnessDurationMinutes.toLong())
    statement.bindText(18, entity.status)
    statement.bindLong(19, if (entity.startSynced) 1L else 0L)
    statement.bindLong(20, if (entity.finishSynced) 1L else 0L)
    bindNullableLong(statement, 21, entity.gpsMatchOk?.let { if (it) 1L else 0L })
    bindNullableDouble(statement, 22, entity.gpsDistanceMeters)
    statement.bindText(23, entity.tripType)
  }

  /**
   * Maps the current row of a SELECT * over local_trips, looking each column up by name.
   */
  private fun readLocalTripEntity(_stmt: SQLiteStatement): LocalTripEntity {
    fun idx(name: String): Int = getColumnIndexOrThrow(_stmt, name)
    fun textOrNull(name: String): String? = idx(name).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
    fun doubleOrNull(name: String): Double? = idx(name).let { if (_stmt.isNull(it)) null else _stmt.getDouble(it) }
    fun longOrNull(name: String): Long? = idx(name).let { if (_stmt.isNull(it)) null else _stmt.getLong(it) }
    return LocalTripEntity(
      clientTripId = _stmt.getText(idx("clientTripId")),
      serverTripId = longOrNull("serverTripId"),
      driverId = _stmt.getLong(idx("driverId")),
      driverName = _stmt.getText(idx("driverName")),
      vehicleId = _stmt.getLong(idx("vehicleId")),
      vehiclePlate = _stmt.getText(idx("vehiclePlate")),
      odometerStart = _stmt.getLong(idx("odometerStart")).toInt(),
      declaredDestination = _stmt.getText(idx("declaredDestination")),
      declaredLat = doubleOrNull("declaredLat"),
      declaredLng = doubleOrNull("declaredLng"),
      rawReason = _stmt.getText(idx("rawReason")),
      startedAtIso = _stmt.getText(idx("startedAtIso")),
      endedAtIso = textOrNull("endedAtIso"),
      finalGpsLat = doubleOrNull("finalGpsLat"),
      finalGpsLng = doubleOrNull("finalGpsLng"),
      closeSource = textOrNull("closeSource"),
      stillnessDurationMinutes = _stmt.getLong(idx("stillnessDurationMinutes")).toInt(),
      status = _stmt.getText(idx("status")),
      startSynced = _stmt.getLong(idx("startSynced")).toInt() != 0,
      finishSynced = _stmt.getLong(idx("finishSynced")).toInt() != 0,
      gpsMatchOk = longOrNull("gpsMatchOk")?.let { it.toInt() != 0 },
      gpsDistanceMeters = doubleOrNull("gpsDistanceMeters"),
      tripType = _stmt.getText(idx("tripType")),
    )
  }

  private fun bindNullableText(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) statement.bindNull(index) else statement.bindText(index, value)
  }

  private fun bindNullableLong(statement: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) statement.bindNull(index) else statement.bindLong(index, value)
  }

  private fun bindNullableDouble(statement: SQLiteStatement, index: Int, value: Double?) {
    if (value == null) statement.bindNull(index) else statement.bindDouble(index, value)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
