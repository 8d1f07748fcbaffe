/*
 * Defines the concrete Room database behind FahrtenDatabase, with three tables: cached_drivers,
 * cached_vehicles and local_trips. Room uses the open delegate in three ways. It creates the
 * tables on a fresh file. It checks on open that the stored schema still matches the entities at
 * version 3. It drops the tables when a destructive reset is needed. The invalidation tracker
 * watches the same three tables, so observers of DAO queries are told when they change. All data
 * access goes through the single lazily built FahrtenDao_Impl, which holds a reference back to
 * this database.
 */
package com.oblelia.android.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER"])
public class FahrtenDatabase_Impl : FahrtenDatabase() {
  /**
   * Built on the first call to dao() and reused afterwards, so every caller shares one DAO
   * instance bound to this database.
   */
  private val _fahrtenDao: Lazy<FahrtenDao> = lazy {
    FahrtenDao_Impl(this)
  }

  /**
   * Room calls this when opening the file; the returned delegate decides whether to create,
   * validate or reset the schema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version, the identity hash and a legacy hash. The first string
    // must match the value written into room_master_table in createAllTables, because Room
    // compares the two to detect schema drift.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "f305a14caab083122b933979c397d163", "3aa5f4332213c9219917aa6b1bdcd75a") {
      // Runs only on a brand-new database. IF NOT EXISTS keeps a repeated run from failing on
      // tables that already exist.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only the name and role columns vary; the id is supplied by the caller and is not
        // autoincremented, so inserting the same id again collides with the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_drivers` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `role` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // inWorkshop is stored as INTEGER NOT NULL. lastKnownOdometer and both maintenance text
        // columns allow NULL, so the entity fields for them must be nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_vehicles` (`id` INTEGER NOT NULL, `licensePlate` TEXT NOT NULL, `label` TEXT NOT NULL, `lastKnownOdometer` INTEGER, `inWorkshop` INTEGER NOT NULL, `maintenanceAlert` TEXT, `maintenanceSummary` TEXT, PRIMARY KEY(`id`))")
        // The primary key is the text clientTripId, so a trip row exists before any server id is
        // known. serverTripId, the end fields and the GPS result fields stay NULL until they are
        // filled in later. The two sync flags are NOT NULL integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_trips` (`clientTripId` TEXT NOT NULL, `serverTripId` INTEGER, `driverId` INTEGER NOT NULL, `driverName` TEXT NOT NULL, `vehicleId` INTEGER NOT NULL, `vehiclePlate` TEXT NOT NULL, `odometerStart` INTEGER NOT NULL, `declaredDestination` TEXT NOT NULL, `declaredLat` REAL, `declaredLng` REAL, `rawReason` TEXT NOT NULL, `startedAtIso` TEXT NOT NULL, `endedAtIso` TEXT, `finalGpsLat` REAL, `finalGpsLng` REAL, `closeSource` TEXT, `stillnessDurationMinutes` INTEGER NOT NULL, `status` TEXT NOT NULL, `startSynced` INTEGER NOT NULL, `finishSynced` INTEGER NOT NULL, `gpsMatchOk` INTEGER, `gpsDistanceMeters` REAL, `tripType` TEXT NOT NULL, PRIMARY KEY(`clientTripId`))")
        // Holds one bookkeeping row that records which schema identity this file was created with.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row, overwriting any older hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f305a14caab083122b933979c397d163')")
      }

      // Used when Room resets the schema destructively. room_master_table is not dropped here, and
      // createAllTables rewrites its row afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cached_drivers`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_vehicles`")
        connection.execSQL("DROP TABLE IF EXISTS `local_trips`")
      }

      // Registers the tracker's triggers and state on this connection, so writes made through it
      // reach observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Removes full-text-search sync triggers before any migration runs, so they cannot fire on
      // tables that a migration is rewriting.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, builds the expected column set, reads the live schema and stops at
      // the first mismatch with a message showing both. The order is drivers, then vehicles, then
      // trips. Only when all three match does it return true.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCachedDrivers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are the name, the SQL type, notNull, the primary-key position (1
        // for the first key column, 0 for a column outside the key) and the default value, which
        // is null here.
        _columnsCachedDrivers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedDrivers.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedDrivers.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedDrivers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedDrivers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedDrivers: TableInfo = TableInfo("cached_drivers", _columnsCachedDrivers,
            _foreignKeysCachedDrivers, _indicesCachedDrivers)
        // Reads the actual columns, foreign keys and indices of the named table from the open
        // connection.
        val _existingCachedDrivers: TableInfo = read(connection, "cached_drivers")
        // The comparison covers type, nullability and key position. For example, if the file held
        // licensePlate as nullable while the expected column says notNull true, the check fails
        // and opening reports an invalid schema.
        if (!_infoCachedDrivers.equals(_existingCachedDrivers)) {
          return ValidationResult(false, """
              |cached_drivers(com.oblelia.android.data.local.CachedDriverEntity).
              | Expected:
              |""".trimMargin() + _infoCachedDrivers + """
              |
              | Found:
              |""".trimMargin() + _existingCachedDrivers)
        }
        val _columnsCachedVehicles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedVehicles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedVehicles.put("licensePlate", TableInfo.Column("licensePlate", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedVehicles.put("label", TableInfo.Column("label", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedVehicles.put("lastKnownOdometer", TableInfo.Column("lastKnownOdometer",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedVehicles.put("inWorkshop", TableInfo.Column("inWorkshop", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedVehicles.put("maintenanceAlert", TableInfo.Column("maintenanceAlert", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedVehicles.put("maintenanceSummary", TableInfo.Column("maintenanceSummary",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedVehicles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedVehicles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedVehicles: TableInfo = TableInfo("cached_vehicles", _columnsCachedVehicles,
            _foreignKeysCachedVehicles, _indicesCachedVehicles)
        val _existingCachedVehicles: TableInfo = read(connection, "cached_vehicles")
        if (!_infoCachedVehicles.equals(_existingCachedVehicles)) {
          return ValidationResult(false, """
              |cached_vehicles(com.oblelia.android.data.local.CachedVehicleEntity).
              | Expected:
              |""".trimMargin() + _infoCachedVehicles + """
              |
              | Found:
              |""".trimMargin() + _existingCachedVehicles)
        }
        // The expected local_trips schema has 23 columns. clientTripId is the only one with key
        // position 1, matching the PRIMARY KEY clause in createAllTables.
        val _columnsLocalTrips: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocalTrips.put("clientTripId", TableInfo.Column("clientTripId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("serverTripId", TableInfo.Column("serverTripId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("driverId", TableInfo.Column("driverId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("driverName", TableInfo.Column("driverName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("vehicleId", TableInfo.Column("vehicleId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("vehiclePlate", TableInfo.Column("vehiclePlate", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("odometerStart", TableInfo.Column("odometerStart", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("declaredDestination", TableInfo.Column("declaredDestination",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("declaredLat", TableInfo.Column("declaredLat", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("declaredLng", TableInfo.Column("declaredLng", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("rawReason", TableInfo.Column("rawReason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("startedAtIso", TableInfo.Column("startedAtIso", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("endedAtIso", TableInfo.Column("endedAtIso", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("finalGpsLat", TableInfo.Column("finalGpsLat", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("finalGpsLng", TableInfo.Column("finalGpsLng", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("closeSource", TableInfo.Column("closeSource", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The stillness duration is a required integer, unlike the nullable REAL and TEXT fields
        // around it.
        _columnsLocalTrips.put("stillnessDurationMinutes",
            TableInfo.Column("stillnessDurationMinutes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("startSynced", TableInfo.Column("startSynced", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("finishSynced", TableInfo.Column("finishSynced", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("gpsMatchOk", TableInfo.Column("gpsMatchOk", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("gpsDistanceMeters", TableInfo.Column("gpsDistanceMeters", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalTrips.put("tripType", TableInfo.Column("tripType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The sets stay empty because no foreign keys or indices are declared on local_trips;
        // adding one to the entity without adding it here would fail validation.
        val _foreignKeysLocalTrips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalTrips: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalTrips: TableInfo = TableInfo("local_trips", _columnsLocalTrips,
            _foreignKeysLocalTrips, _indicesLocalTrips)
        val _existingLocalTrips: TableInfo = read(connection, "local_trips")
        if (!_infoLocalTrips.equals(_existingLocalTrips)) {
          return ValidationResult(false, """
              |local_trips(com.oblelia.android.data.local.LocalTripEntity).
              | Expected:
              |""".trimMargin() + _infoLocalTrips + """
              |
              | Found:
              |""".trimMargin() + _existingLocalTrips)
        }
        // Reached only when all three tables match their expected shape.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views, so both maps stay empty. Only the three listed table
   * names produce change notifications.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_drivers",
        "cached_vehicles", "local_trips")
  }

  /**
   * Deletes the rows of the three tables while keeping their schema. The false argument tells
   * performClear that no foreign keys need handling, since none are declared.
   */
  public override fun clearAllTables() {
    super.performClear(false, "cached_drivers", "cached_vehicles", "local_trips")
  }

  /**
   * Maps the DAO type to the converter classes it needs, so Room can check that they are
   * registered before use.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FahrtenDao::class, FahrtenDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list, so any version change has to rely on migrations supplied to the
       * database builder.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading the lazy value constructs FahrtenDao_Impl only once; after that every call returns the
   * same object.
   */
  public override fun dao(): FahrtenDao = _fahrtenDao.value
}
