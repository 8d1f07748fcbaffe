/*
 * Wraps one private SharedPreferences file in typed properties for the server connection, the last
 * picked driver and vehicle, the stop threshold and the driver lock. Each getter reads straight
 * from storage with a fallback when the key is missing. Each setter first normalizes the value, by
 * trimming or clamping, and then writes with apply. Because apply updates the in-memory copy at
 * once, a read right after a write in the same process sees the new value.
 */
package com.oblelia.android.data.local

import android.content.Context

class AppPreferences(context: Context) {

    /**
     * Using applicationContext keeps this object from holding on to an Activity context.
     */
    private val prefs = context.applicationContext.getSharedPreferences("oblelia_prefs", Context.MODE_PRIVATE)

    var serverBaseUrl: String
        get() = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value.trim().trimEnd('/')).apply()

    var fleetApiKey: String
        get() = prefs.getString(KEY_FLEET_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_FLEET_KEY, value.trim()).apply()

    /**
     * The value -1 means that nothing has been chosen yet. The same sentinel is used for
     * lastVehicleId and assignedDriverId.
     */
    var lastDriverId: Long
        get() = prefs.getLong(KEY_LAST_DRIVER, -1L)
        set(value) = prefs.edit().putLong(KEY_LAST_DRIVER, value).apply()

    var lastVehicleId: Long
        get() = prefs.getLong(KEY_LAST_VEHICLE, -1L)
        set(value) = prefs.edit().putLong(KEY_LAST_VEHICLE, value).apply()

    /**
     * Defaults to 20 and is clamped to 1..120 both when stored and when read. So 0 becomes 1 and
     * 300 becomes 120, and even a value written elsewhere comes back inside the range.
     */
    var stopThresholdMinutes: Int
        get() = prefs.getInt(KEY_STOP_THRESHOLD, 20).coerceIn(1, 120)
        set(value) = prefs.edit().putInt(KEY_STOP_THRESHOLD, value.coerceIn(1, 120)).apply()

    var assignedDriverId: Long
        get() = prefs.getLong(KEY_ASSIGNED_DRIVER, -1L)
        set(value) = prefs.edit().putLong(KEY_ASSIGNED_DRIVER, value).apply()

    var driverLockEnabled: Boolean
        get() = prefs.getBoolean(KEY_DRIVER_LOCK_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_DRIVER_LOCK_ENABLED, value).apply()

    /**
     * Returns an empty string when no PIN has been stored; input is trimmed before saving.
     */
    var driverLockPin: String
        get() = prefs.getString(KEY_DRIVER_LOCK_PIN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DRIVER_LOCK_PIN, value.trim()).apply()

    companion object {
        private const val DEFAULT_SERVER_URL = "http://10.0.2.2:8080"
        private const val KEY_SERVER_URL = "server_base_url"
        private const val KEY_FLEET_KEY = "fleet_api_key"
        private const val KEY_LAST_DRIVER = "last_driver_id"
        private const val KEY_LAST_VEHICLE = "last_vehicle_id"
        private const val KEY_STOP_THRESHOLD = "stop_threshold_minutes"
        private const val KEY_ASSIGNED_DRIVER = "assigned_driver_id"
        private const val KEY_DRIVER_LOCK_ENABLED = "driver_lock_enabled"
        private const val KEY_DRIVER_LOCK_PIN = "driver_lock_pin"
    }
}
