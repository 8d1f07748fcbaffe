/*
 * Common ground of the Robolectric tests: starts the fleet and Photon stand-ins on free loopback
 * ports, points the app's server setting and the geocoder property at them, and builds every
 * test's app afresh (the repository, database and monitor singletons, AndroidViewModelFactory's
 * application and FileProvider's path cache outlive Robolectric's per-test application, so they
 * are cleared here).
 */
package com.oblelia.android

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.oblelia.android.data.FahrtenRepository
import com.oblelia.android.data.local.AppPreferences
import com.oblelia.android.data.local.FahrtenDatabase
import com.oblelia.android.service.MonitorState
import com.oblelia.android.service.TripMonitorService
import com.oblelia.android.ui.FahrtenViewModel
import com.oblelia.shared.GeoSuggestionDto
import com.oblelia.shared.TripCategory
import com.oblelia.stubs.FleetStubServer
import com.oblelia.stubs.PhotonStubServer
import kotlinx.coroutines.flow.MutableStateFlow
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf

abstract class AppTestBase {
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var fleet: FleetStubServer
    protected lateinit var photon: PhotonStubServer

    @Before
    fun startStubsAndResetApp() {
        fleet = FleetStubServer().also { it.start() }
        photon = PhotonStubServer().also { it.start() }
        System.setProperty("oblelia.photon.url", photon.baseUrl)
        clearStatic(FahrtenRepository::class.java, "instance")
        (clearStatic(FahrtenDatabase::class.java, "INSTANCE") as FahrtenDatabase?)?.close()
        clearStatic(AndroidViewModelFactory::class.java, "_instance")
        (staticField(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        @Suppress("UNCHECKED_CAST")
        (staticField(TripMonitorService::class.java, "_state").get(null) as MutableStateFlow<MonitorState>).value = MonitorState()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        AppPreferences(app).serverBaseUrl = fleet.baseUrl
    }

    @After
    fun stopStubs() {
        fleet.stop()
        photon.stop()
    }

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    protected fun awaitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("condition not met within $timeoutMs ms", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** A view model as the app builds it, once the stub's fleet has loaded. */
    protected fun readyViewModel(): FahrtenViewModel {
        val vm = FahrtenViewModel(app)
        awaitUntil {
            val state = vm.ui.value
            state.statusMessage?.startsWith("Flotte synchronisiert") == true &&
                state.selectedDriverId != null && state.selectedVehicleId != null
        }
        return vm
    }

    protected fun FahrtenViewModel.enterBusinessTrip(odometer: String = "12345") {
        selectTripType(TripCategory.BUSINESS)
        onOdometerChange(odometer)
        selectSuggestion(GeoSuggestionDto("Stephansplatz 3, 1010 Wien", 48.2085, 16.3731))
        onReasonChange("Kundenbesuch")
    }

    private fun staticField(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    private fun clearStatic(type: Class<*>, name: String): Any? =
        staticField(type, name).let { field -> field.get(null).also { field.set(null, null) } }
}
