/*
 * The rules the jobs rest on: stored settings, URL resolution, DTO decoding and the start form's
 * validation.
 */
package com.oblelia.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.oblelia.android.data.local.AppPreferences
import com.oblelia.android.data.remote.FleetApiClient
import com.oblelia.shared.FleetBootstrapDto
import com.oblelia.shared.TripCategory
import com.oblelia.shared.TripDto
import com.oblelia.shared.TripStatus
import com.oblelia.shared.UpdateCheckResponseDto
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FahrtenRulesTest : AppTestBase() {

    @Test
    fun preferencesClampThresholdAndTrimText() {
        // The stored threshold is expected to be clamped to the range 1 to 120: writing 0 reads
        // back 1, and writing 300 reads back 120.
        val prefs = AppPreferences(app)
        prefs.stopThresholdMinutes = 0
        assertEquals(1, prefs.stopThresholdMinutes)
        prefs.stopThresholdMinutes = 300
        assertEquals(120, prefs.stopThresholdMinutes)
        // Both the surrounding spaces and the two trailing slashes are expected to be gone when
        // the URL is read back.
        prefs.serverBaseUrl = "  https://fleet.example/api//  "
        assertEquals("https://fleet.example/api", prefs.serverBaseUrl)
        // The API key and the lock PIN are trimmed the same way as the URL.
        prefs.fleetApiKey = " key "
        prefs.driverLockPin = " 1234 "
        assertEquals("key", prefs.fleetApiKey)
        assertEquals("1234", prefs.driverLockPin)
    }

    @Test
    fun relativeApkUrlsResolveAgainstTheServer() {
        // The base URL ends in a slash, so this checks that resolveFullUrl joins a path with or
        // without a leading slash without doubling the slash, and that an absolute URL passes
        // through unchanged.
        val prefs = AppPreferences(app).apply { serverBaseUrl = "http://fleet.example:8080/" }
        val api = FleetApiClient(prefs)
        assertEquals("http://fleet.example:8080/files/app.apk", api.resolveFullUrl("/files/app.apk"))
        assertEquals("http://fleet.example:8080/files/app.apk", api.resolveFullUrl("files/app.apk"))
        assertEquals("https://cdn.example/app.apk", api.resolveFullUrl("https://cdn.example/app.apk"))
    }

    @Test
    fun dtosDecodeWithMissingFieldsAndEffectiveReasonFallsBack() {
        // ignoreUnknownKeys is needed because the trip JSON carries an "extra" key that TripDto
        // does not declare; without it the decode would throw.
        val json = Json { ignoreUnknownKeys = true }
        val trip = json.decodeFromString(
            TripDto.serializer(),
            """{"id":1,"clientTripId":"c","startedAtIso":"2026-01-01T08:00:00Z","driverId":2,"driverName":"A",
               "vehicleId":3,"vehiclePlate":"W-1","odometerStart":10,"declaredDestination":"D","rawReason":"Kunde","extra":1}""",
        )
        // Neither status nor tripType is in the JSON, so these two asserts check the DTO's
        // defaults.
        assertEquals(TripStatus.IN_PROGRESS, trip.status)
        assertEquals(TripCategory.BUSINESS, trip.tripType)
        // effectiveReason is expected to fall back to rawReason when auditedReason is missing or
        // blank, such as two spaces, and to use auditedReason otherwise.
        assertEquals("Kunde", trip.effectiveReason)
        assertEquals("Kunde", trip.copy(auditedReason = "  ").effectiveReason)
        assertEquals("Baustelle", trip.copy(auditedReason = "Baustelle").effectiveReason)
        // This bootstrap JSON leaves out the threshold, the default reasons and the odometer, so
        // the asserts check the defaults: 20 minutes, five reasons and a null odometer.
        val bootstrap = json.decodeFromString(FleetBootstrapDto.serializer(), """{"drivers":[],"vehicles":[{"id":1,"licensePlate":"W-2"}]}""")
        assertEquals(20, bootstrap.stopThresholdMinutes)
        assertEquals(5, bootstrap.defaultReasons.size)
        assertNull(bootstrap.vehicles.single().lastKnownOdometer)
        // With "latest" absent, the update response is expected to decode it as null.
        assertNull(json.decodeFromString(UpdateCheckResponseDto.serializer(), """{"updateAvailable":false,"currentVersionCode":4}""").latest)
    }

    @Test
    fun startTripRefusesIncompleteForms() {
        // readyViewModel waits until the fleet has synced and a driver and vehicle are picked, so
        // only the form fields set below can cause a refusal.
        val vm = readyViewModel()
        // Each error is dismissed right after it is read, so the next check sees the next refusal
        // and not a stale message.
        fun errorAfterStart(): String? = vm.ui.value.errorMessage.also { vm.dismissErrorMessage() }
        vm.enterBusinessTrip(odometer = "")
        vm.startTrip()
        assertEquals("Bitte aktuellen Kilometerstand eingeben.", errorAfterStart())
        vm.enterBusinessTrip()
        vm.clearDestination()
        vm.startTrip()
        assertEquals("Bitte ein Ziel (Straße & Hausnummer) eingeben.", errorAfterStart())
        vm.enterBusinessTrip()
        // A reason made of one space counts as missing, just like an empty one.
        vm.onReasonChange(" ")
        vm.startTrip()
        assertEquals("Bitte einen Fahrtgrund angeben.", errorAfterStart())
        // Switching to a private trip does not lift the odometer check: an empty odometer is
        // refused first even here.
        vm.selectTripType(TripCategory.PRIVATE)
        vm.onOdometerChange("")
        vm.startTrip()
        assertEquals("Bitte aktuellen Kilometerstand eingeben.", errorAfterStart())
        // None of the refused starts may leave a trip behind.
        assertEquals(emptyList<Any>(), vm.ui.value.recentTrips)
    }
}
