/*
 * The stillness monitor as the app joins it: the view model's startTrip starts the service, the
 * test hands the recorded intents to it as Android would, and fixes come through Robolectric's
 * location manager.
 */
package com.oblelia.android.service

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.oblelia.android.AppTestBase
import com.oblelia.android.ui.FahrtenViewModel
import com.oblelia.shared.TripCloseSource
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class TripMonitorServiceTest : AppTestBase() {

    /**
     * Builds a GPS fix stamped with both the wall clock and the elapsed-realtime clock; speed
     * defaults to 0, so in these tests only a change of position shows movement.
     */
    private fun fix(lat: Double, lng: Double, speed: Float = 0f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        this.speed = speed
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun startMonitoredTrip(vm: FahrtenViewModel): ServiceController<TripMonitorService> {
        // Fine location is granted before the trip starts, because the monitor works from the
        // location fixes that Robolectric delivers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        vm.enterBusinessTrip()
        vm.startTrip()
        // This waits until the server has confirmed the start, and only then reads the service
        // intent that startTrip recorded.
        awaitUntil { vm.ui.value.activeTrip?.startSynced == true && vm.ui.value.statusMessage?.startsWith("Fahrt gestartet") == true }
        // Robolectric records startService without running it, so the service is built from that
        // recorded intent and sent onCreate and onStartCommand with startId 1.
        val controller = Robolectric.buildService(TripMonitorService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The monitor's state reaches the view model through the shared TripMonitorService.state
        // flow.
        awaitUntil { vm.ui.value.monitorState.isMonitoring }
        return controller
    }

    @Test
    fun stillnessFinishesTheTripWithTheLastFix() {
        val vm = readyViewModel()
        startMonitoredTrip(vm)
        val clientTripId = vm.ui.value.activeTrip!!.clientTripId
        // The monitor is expected to take its destination label from the active trip.
        assertEquals(vm.ui.value.activeTrip!!.declaredDestination, TripMonitorService.state.value.destinationLabel)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.simulateLocation(fix(48.2000, 16.3700))
        // Thirty seconds of idle time after one unchanged fix must show up as exactly 30 seconds
        // of stillness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(30, TripMonitorService.state.value.stillnessSeconds)
        // This fix lies about 0.008 degrees of latitude, roughly 900 m, from the first, so it must
        // count as movement and reset the stillness counter to 0.
        locations.simulateLocation(fix(48.2080, 16.3730))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TripMonitorService.state.value.isMoving)
        assertEquals(0, TripMonitorService.state.value.stillnessSeconds)

        // Twenty-one quiet minutes pass the 20 minutes named by AUTO_STILLNESS_20M, so the trip is
        // expected to close by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21))
        awaitUntil { vm.ui.value.recentTrips.firstOrNull()?.finishSynced == true }
        val trip = vm.ui.value.recentTrips.single()
        assertEquals("FINISHED", trip.status)
        assertEquals(TripCloseSource.AUTO_STILLNESS_20M.name, trip.closeSource)
        assertEquals(48.2080, trip.finalGpsLat!!, 1e-9)
        assertEquals(16.3730, trip.finalGpsLng!!, 1e-9)
        val received = fleet.finishRequests.single { it.first == clientTripId }.second
        assertEquals(48.2080, received.finalGpsLat!!, 1e-9)
        assertNotNull(trip.gpsDistanceMeters)
        // gpsMatchOk is expected to be copied from the server's record of the trip, not worked out
        // on the device.
        assertEquals(fleet.trips[clientTripId]!!.gpsMatchOk, trip.gpsMatchOk)
        // Once the trip is finished, the monitor must stop watching.
        awaitUntil { !TripMonitorService.state.value.isMonitoring }
    }

    @Test
    fun manualFinishEndsTheWatchedTripAsDriverClose() {
        val vm = readyViewModel()
        val controller = startMonitoredTrip(vm)
        vm.manualFinishActiveTrip()
        // manualFinishActiveTrip sends the service another intent, which is delivered to the same
        // running service with startId 2.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        awaitUntil { vm.ui.value.recentTrips.firstOrNull()?.finishSynced == true }
        assertEquals(TripCloseSource.MANUAL_DRIVER.name, vm.ui.value.recentTrips.single().closeSource)
        assertEquals("Fahrt beendet & gespeichert", vm.ui.value.statusMessage)
        awaitUntil { !TripMonitorService.state.value.isMonitoring }
    }
}
