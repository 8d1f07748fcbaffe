/*
 * Declares the Room database holding trips and cached fleet data at schema version 3, and hands
 * out one shared instance. Older files are upgraded by the listed migrations rather than rebuilt.
 * getInstance uses double-checked locking on a volatile field, so concurrent first callers build
 * only one database.
 */
package com.oblelia.android.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        LocalTripEntity::class,
        CachedDriverEntity::class,
        CachedVehicleEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class FahrtenDatabase : RoomDatabase() {
    abstract fun dao(): FahrtenDao

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it
         * outside the lock.
         */
        @Volatile
        private var INSTANCE: FahrtenDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL DEFAULT 0 fills existing rows and matches the entity's default
                // inWorkshop = false.
                db.execSQL("ALTER TABLE cached_vehicles ADD COLUMN inWorkshop INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE cached_vehicles ADD COLUMN maintenanceAlert TEXT")
                db.execSQL("ALTER TABLE cached_vehicles ADD COLUMN maintenanceSummary TEXT")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL needs a default for rows already present, so every existing trip
                // becomes BUSINESS.
                db.execSQL("ALTER TABLE local_trips ADD COLUMN tripType TEXT NOT NULL DEFAULT 'BUSINESS'")
            }
        }

        fun getInstance(context: Context): FahrtenDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock because another thread may have built the instance
                // while this one waited.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    FahrtenDatabase::class.java,
                    "oblelia_local.db",
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build().also { INSTANCE = it }
            }
        }
    }
}
