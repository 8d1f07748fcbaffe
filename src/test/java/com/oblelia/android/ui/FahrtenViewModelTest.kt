/*
 * The data-layer jobs through FahrtenViewModel and FahrtenRepository as the app builds them, with
 * the fleet and Photon stand-ins running.
 */
package com.oblelia.android.ui

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.oblelia.android.AppTestBase
import com.oblelia.android.data.local.AppPreferences
import com.oblelia.android.data.sync.TripSyncWorker
import com.oblelia.shared.TripCategory
import com.oblelia.shared.TripStatus
import com.oblelia.stubs.FleetStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FahrtenViewModelTest : AppTestBase() {

    @Test
    fun fleetRefreshCachesFleetAndKeepsItOffline() {
        // A local threshold of 7 is stored first, so the later check shows that the fleet sync
        // replaced it with the seed's value.
        AppPreferences(app).stopThresholdMinutes = 7
        val vm = readyViewModel()
        awaitUntil { vm.ui.value.drivers.isNotEmpty() }
        val state = vm.ui.value
        assertEquals("Flotte synchronisiert (${state.drivers.size} Fahrer, ${state.vehicles.size} Fahrzeuge)", state.statusMessage)
        assertEquals(fleet.seed.drivers.map { it.id }.sorted(), state.drivers.map { it.id }.sorted())
        assertEquals(fleet.seed.stopThresholdMinutes, AppPreferences(app).stopThresholdMinutes)

        fleet.stop()
        vm.refreshFleetAndSync()
        awaitUntil { vm.ui.value.errorMessage != null }
        assertTrue(vm.ui.value.errorMessage!!.startsWith("Server nicht erreichbar (Offline-Modus aktiv): "))
        assertEquals(state.drivers, vm.ui.value.drivers)
    }

    @Test
    fun businessTripStartsSyncedWhenServerIsUp() {
        val vm = readyViewModel()
        vm.enterBusinessTrip()
        vm.startTrip()
        awaitUntil { vm.ui.value.activeTrip?.startSynced == true }
        val trip = vm.ui.value.activeTrip!!
        assertEquals("IN_PROGRESS", trip.status)
        assertEquals(fleet.trips[trip.clientTripId]!!.id, trip.serverTripId)
        assertEquals(0, vm.ui.value.pendingSyncCount)
    }

    @Test
    fun offlineTripIsQueuedAndSentByTheWorker() {
        val vm = readyViewModel()
        val port = fleet.port
        fleet.stop()
        vm.enterBusinessTrip()
        vm.startTrip()
        // The start is expected to succeed locally while offline, leaving one item waiting to be
        // synced.
        awaitUntil { vm.ui.value.statusMessage?.startsWith("Fahrt gestartet") == true && vm.ui.value.pendingSyncCount == 1 }
        val clientTripId = vm.ui.value.activeTrip!!.clientTripId
        vm.manualFinishActiveTrip()
        awaitUntil { vm.ui.value.activeTrip == null && vm.ui.value.statusMessage == "Fahrt beendet & gespeichert" }
        // The count stays at 1 after the offline finish.
        assertEquals(1, vm.ui.value.pendingSyncCount)
        // The sync worker is enqueued as unique work and stays ENQUEUED, because the test driver
        // holds it until its constraints are marked as met.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TripSyncWorker.UNIQUE_WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        fleet = FleetStubServer(port = port).also { it.start() }
        // Because AppTestBase set up WorkManager with a SynchronousExecutor, the worker runs as
        // soon as its constraints are met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        awaitUntil { vm.ui.value.pendingSyncCount == 0 }
        assertEquals(TripStatus.FINISHED, fleet.trips[clientTripId]!!.status)
        assertEquals("FINISHED", vm.ui.value.recentTrips.single().status)
    }

    @Test
    fun privateTripIsStoredFinishedWithDetailsHidden() {
        val vm = readyViewModel()
        // The form is filled as a business trip and then switched to private, so the asserts show
        // that the destination and reason are replaced by fixed texts and the trip is stored as
        // already finished.
        vm.enterBusinessTrip()
        vm.selectTripType(TripCategory.PRIVATE)
        vm.startTrip()
        awaitUntil { vm.ui.value.recentTrips.firstOrNull()?.startSynced == true }
        val trip = vm.ui.value.recentTrips.single()
        assertEquals("FINISHED", trip.status)
        assertEquals("Privatfahrt (Ziel ausgeblendet)", trip.declaredDestination)
        assertEquals("Privatfahrt", trip.rawReason)
        assertTrue(trip.finishSynced)
        assertNull(vm.ui.value.activeTrip)
        assertEquals(TripCategory.PRIVATE, fleet.trips[trip.clientTripId]!!.tripType)
        // A private trip starts no monitor service.
        assertNull("a private trip starts no monitor", shadowOf(app).nextStartedService)
    }

    @Test
    fun destinationQueryShowsGeocoderSuggestions() {
        val vm = readyViewModel()
        vm.onDestinationQueryChange("Musterstraße")
        awaitUntil { vm.ui.value.addressSuggestions.isNotEmpty() }
        assertTrue(vm.ui.value.addressSuggestions.all { it.displayName.contains("Musterstraße") })
        // A two-letter query is expected to clear the suggestions at once, since they are checked
        // here without waiting.
        vm.onDestinationQueryChange("Mu")
        assertTrue(vm.ui.value.addressSuggestions.isEmpty())
    }

    @Test
    fun lastDriverAndVehicleArePreselectedAfterRestart() {
        val vm = readyViewModel()
        // At least two of each are needed so that picking the last entries is a real choice among
        // several.
        awaitUntil { vm.ui.value.drivers.size > 1 && vm.ui.value.vehicles.size > 1 }
        val driver = vm.ui.value.drivers.last()
        val vehicle = vm.ui.value.vehicles.last()
        vm.selectDriver(driver.id)
        vm.selectVehicle(vehicle.id)
        vm.selectTripType(TripCategory.PRIVATE)
        vm.onOdometerChange("1000")
        // A private trip needs only the odometer, and starting one is expected to store the chosen
        // driver and vehicle.
        vm.startTrip()
        awaitUntil { vm.ui.value.recentTrips.isNotEmpty() }

        // A second view model on the same app and database stands for a restart, and it is
        // expected to preselect the stored choice.
        val restarted = readyViewModel()
        awaitUntil { restarted.ui.value.drivers.isNotEmpty() }
        assertEquals(driver.id, restarted.ui.value.selectedDriverId)
        assertEquals(vehicle.id, restarted.ui.value.selectedVehicleId)
    }
}
