/*
 * Foreground service that watches a running business or Notdienst trip for stillness. It listens
 * to the GPS and network location providers; a fix more than 50 m from the place where the
 * vehicle last came to rest, or faster than 2 m/s, counts as movement and resets the stillness.
 * Every second without movement adds one second. When the stillness reaches the threshold, the
 * trip is finished through FahrtenRepository with the last fix as its final position
 * (AUTO_STILLNESS_20M), and the service stops. A manual finish request ends the trip the same
 * way as MANUAL_DRIVER. The state is published through the companion's state flow.
 */
package com.oblelia.android.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.oblelia.android.data.FahrtenRepository
import com.oblelia.shared.TripCloseSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TripMonitorService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private var stopThresholdMinutes = 20
    private var restPoint: Location? = null
    private var lastFix: Location? = null
    private var movedSinceTick = false
    private var finishing = false
    private var notifiedMinute = -1

    private val locationListener = LocationListener { location -> onFix(location) }

    private val ticker = object : Runnable {
        override fun run() {
            if (movedSinceTick) {
                movedSinceTick = false
            } else {
                _state.update { it.copy(stillnessSeconds = it.stillnessSeconds + 1) }
            }
            val current = _state.value
            if (current.isMonitoring && current.stillnessSeconds >= current.thresholdSeconds) {
                finish(TripCloseSource.AUTO_STILLNESS_20M, stopThresholdMinutes)
                return
            }
            if (current.stillnessSeconds / 60 != notifiedMinute) updateNotification()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startMonitoring(
                clientTripId = intent.getStringExtra(EXTRA_CLIENT_TRIP_ID) ?: return START_NOT_STICKY,
                destination = intent.getStringExtra(EXTRA_DESTINATION).orEmpty(),
                thresholdMinutes = intent.getIntExtra(EXTRA_THRESHOLD_MINUTES, 20),
            )
            ACTION_MANUAL_FINISH -> {
                // Only the trip being watched can be finished here; its stillness so far counts
                // in whole minutes.
                if (intent.getStringExtra(EXTRA_CLIENT_TRIP_ID) == _state.value.clientTripId) {
                    finish(TripCloseSource.MANUAL_DRIVER, _state.value.stillnessSeconds / 60)
                }
            }
        }
        return START_REDELIVER_INTENT
    }

    private fun startMonitoring(clientTripId: String, destination: String, thresholdMinutes: Int) {
        stopThresholdMinutes = thresholdMinutes
        restPoint = null
        lastFix = null
        finishing = false
        notifiedMinute = -1
        _state.value = MonitorState(
            isMonitoring = true,
            clientTripId = clientTripId,
            destinationLabel = destination,
            stillnessSeconds = 0,
            thresholdSeconds = thresholdMinutes * 60,
            isMoving = false,
        )
        createChannel()
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        requestLocationUpdates()
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, 1000L)
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.removeUpdates(locationListener)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            runCatching {
                locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper())
            }
        }
    }

    private fun onFix(location: Location) {
        if (!_state.value.isMonitoring) return
        lastFix = location
        val rest = restPoint
        val moved = rest != null && (rest.distanceTo(location) > MOVEMENT_RADIUS_METERS ||
            (location.hasSpeed() && location.speed > MOVEMENT_SPEED_MPS))
        if (rest == null || moved) restPoint = location
        if (moved) movedSinceTick = true
        _state.update {
            if (moved) it.copy(stillnessSeconds = 0, isMoving = true) else it.copy(isMoving = false)
        }
    }

    private fun finish(closeSource: TripCloseSource, stillnessMinutes: Int) {
        if (finishing) return
        finishing = true
        handler.removeCallbacks(ticker)
        val clientTripId = _state.value.clientTripId ?: return
        val fix = lastFix
        scope.launch {
            FahrtenRepository.getInstance(applicationContext)
                .finishTrip(clientTripId, fix?.latitude, fix?.longitude, closeSource, stillnessMinutes)
            _state.value = MonitorState()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        scope.cancel()
        super.onDestroy()
    }

    private fun createChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "Fahrt-Überwachung", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val current = _state.value
        notifiedMinute = current.stillnessSeconds / 60
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Fahrt läuft: ${current.destinationLabel}")
            .setContentText("Stillstand ${current.stillnessSeconds / 60} / ${current.thresholdSeconds / 60} Min.")
            .setOngoing(true)
            .build()
    }

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
    }

    companion object {
        private const val ACTION_START = "com.oblelia.android.action.START_TRIP_MONITOR"
        private const val ACTION_MANUAL_FINISH = "com.oblelia.android.action.MANUAL_FINISH"
        private const val EXTRA_CLIENT_TRIP_ID = "clientTripId"
        private const val EXTRA_DESTINATION = "declaredDestination"
        private const val EXTRA_THRESHOLD_MINUTES = "stopThresholdMinutes"
        private const val CHANNEL_ID = "trip_monitor"
        private const val NOTIFICATION_ID = 4711
        private const val MOVEMENT_RADIUS_METERS = 50f
        private const val MOVEMENT_SPEED_MPS = 2f

        private val _state = MutableStateFlow(MonitorState())
        val state: StateFlow<MonitorState> = _state.asStateFlow()

        fun startForTrip(context: Context, clientTripId: String, declaredDestination: String, stopThresholdMinutes: Int) {
            val intent = Intent(context, TripMonitorService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_CLIENT_TRIP_ID, clientTripId)
                .putExtra(EXTRA_DESTINATION, declaredDestination)
                .putExtra(EXTRA_THRESHOLD_MINUTES, stopThresholdMinutes)
            ContextCompat.startForegroundService(context, intent)
        }

        fun requestManualFinish(context: Context, clientTripId: String) {
            context.startService(
                Intent(context, TripMonitorService::class.java)
                    .setAction(ACTION_MANUAL_FINISH)
                    .putExtra(EXTRA_CLIENT_TRIP_ID, clientTripId),
            )
        }
    }
}
