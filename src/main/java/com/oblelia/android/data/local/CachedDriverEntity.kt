/*
 * Room row for one cached driver; the DAO replaces all such rows together.
 */
package com.oblelia.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_drivers")
data class CachedDriverEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val role: String,
)
