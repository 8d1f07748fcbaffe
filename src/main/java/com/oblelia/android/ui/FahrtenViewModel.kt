/*
 * Keeps the whole trip-logging screen state in one MutableStateFlow and exposes it read-only as
 * ui. On creation it subscribes to the repository flows (drivers, vehicles, active trip, recent
 * trips, pending sync count) and to TripMonitorService.state, copying every emission into the
 * state, then starts a fleet refresh and a silent update check. User actions check the current
 * snapshot in _ui.value and either change the state at once or launch a viewModelScope coroutine.
 * That coroutine calls the repository, the AppUpdater or the monitor service, and writes the
 * outcome back through update. The update path runs checkForUpdates, then the dialog, then
 * downloadAndInstallUpdate, then launchInstaller, with the downloaded APK cached in the state for
 * retries.
 */
package com.oblelia.android.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblelia.android.data.FahrtenRepository
import com.oblelia.android.data.remote.IncidentAttachmentPayload
import com.oblelia.android.data.update.AppUpdater
import com.oblelia.android.data.update.UpdateDownloadResult
import com.oblelia.android.service.TripMonitorService
import com.oblelia.shared.GeoSuggestionDto
import com.oblelia.shared.TripCategory
import com.oblelia.shared.TripCloseSource
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FahrtenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Shared repository instance; its prefs seed the initial state below and are written by the
     * settings methods.
     */
    internal val repo = FahrtenRepository.getInstance(application)

    private val updater = AppUpdater(application)

    /**
     * The initial state comes from stored preferences. An assigned driver id of zero or below
     * becomes null, matching the -1 that saveOperatorAssignment stores for no driver. For example,
     * stored -1 gives null and stored 7 gives 7. Only whether a PIN exists is kept in the state,
     * never the PIN itself.
     */
    internal val _ui = MutableStateFlow(
        FahrtenUiState(
            serverBaseUrl = repo.prefs.serverBaseUrl,
            fleetApiKey = repo.prefs.fleetApiKey,
            driverLockEnabled = repo.prefs.driverLockEnabled,
            assignedDriverId = repo.prefs.assignedDriverId.takeIf { it > 0 },
            hasDriverLockPin = repo.prefs.driverLockPin.isNotBlank(),
        ),
    )
    val ui: StateFlow<FahrtenUiState> = _ui.asStateFlow()

    /**
     * Holds the pending debounced address search, so that a newer keystroke or clearDestination
     * can cancel it before its results land.
     */
    private var addressSearchJob: kotlinx.coroutines.Job? = null

    /**
     * Each collector runs in its own coroutine and emissions arrive in any order. Every write
     * therefore goes through update, which applies the lambda atomically to the latest state, so
     * one collector never overwrites fields set by another.
     */
    init {
        viewModelScope.launch { repo.drivers.collect(FahrtenViewModelDriverCollector(this@FahrtenViewModel)) }
        viewModelScope.launch { repo.vehicles.collect(FahrtenViewModelVehicleCollector(this@FahrtenViewModel)) }
        viewModelScope.launch {
            // The first emission is the trip restored at startup. Skipping it leaves the stored
            // reason alone, so only later emissions with the Notdienst category reset the reason.
            var hasLoadedActive = false
            val tripCollector = FahrtenViewModelTripCollector(this@FahrtenViewModel)
            repo.activeTrip.collect { trip ->
                tripCollector.emit(trip)
                // Notdienst: Grund wird beim Start geleert — passenden Standard setzen.
                if (hasLoadedActive && trip?.tripType == TripCategory.NOTDIENST.name) {
                    _ui.update { state ->
                        val fallback = state.notdienstReasons.firstOrNull() ?: "Notdienst / Störung"
                        state.copy(
                            selectedTripType = TripCategory.NOTDIENST,
                            reasonInput = if (state.reasonInput in state.notdienstReasons) {
                                state.reasonInput
                            } else {
                                fallback
                            },
                        )
                    }
                }
                hasLoadedActive = true
            }
        }
        viewModelScope.launch { repo.recentTrips.collect(FahrtenViewModelTripListCollector(this@FahrtenViewModel)) }
        viewModelScope.launch { repo.pendingSyncCount.collect(FahrtenViewModelCountCollector(this@FahrtenViewModel)) }
        viewModelScope.launch { TripMonitorService.state.collect(FahrtenViewModelMonitorCollector(this@FahrtenViewModel)) }
        // Both calls only launch coroutines, so init returns without waiting for the network.
        refreshFleetAndSync()
        // Still im Hintergrund nach einem Update suchen — ohne nervige Statusmeldung
        // wenn die App bereits aktuell ist.
        checkForUpdates(silent = true)
    }

    /** Prüft auf neue Version auf dem Server. Mit [silent] ohne Meldung bei aktueller App oder Fehler. */
    fun checkForUpdates(silent: Boolean = false) {
        viewModelScope.launch {
            _ui.update {
                // A silent check keeps whatever message is showing. A manual check clears the old
                // message so that no stale result stays visible while checking.
                it.copy(
                    isCheckingUpdate = true,
                    updateMessage = if (silent) it.updateMessage else null,
                )
            }
            // Exactly one of the onSuccess and onFailure blocks below runs for the returned
            // Result.
            val result = repo.checkForUpdate(4)
            result.onSuccess { dto ->
                if (dto.updateAvailable && dto.latest != null) {
                    _ui.update {
                        it.copy(
                            isCheckingUpdate = false,
                            availableUpdate = dto.latest,
                            // An APK downloaded for another release is not reused for this one.
                            downloadedApkFile = if (it.availableUpdate?.versionCode == dto.latest.versionCode) it.downloadedApkFile else null,
                            showUpdateDialog = dto.latest.mandatory || !silent,
                            updateMessage = null,
                        )
                    }
                } else {
                    // No newer version clears availableUpdate, so the download button has nothing
                    // to act on.
                    _ui.update {
                        it.copy(
                            isCheckingUpdate = false,
                            availableUpdate = null,
                            updateMessage = if (silent) null else "App ist aktuell (v2.1.0)",
                        )
                    }
                }
            }
            result.onFailure { error ->
                _ui.update {
                    // A failed check leaves any availableUpdate from an earlier check in place.
                    it.copy(
                        isCheckingUpdate = false,
                        updateMessage = if (silent) null else "Update-Prüfung fehlgeschlagen: ${error.message}",
                    )
                }
            }
        }
    }

    fun openUpdateDialog() {
        _ui.update { it.copy(showUpdateDialog = true) }
    }

    fun dismissUpdateDialog() {
        // Pflicht-Updates können nicht weggedrückt werden.
        val mandatory = _ui.value.availableUpdate?.mandatory == true
        // The dialog stays open for mandatory updates and while a download is running.
        if (mandatory || _ui.value.isDownloadingUpdate) return
        _ui.update { it.copy(showUpdateDialog = false) }
    }

    /**
     * Lädt die APK (falls noch nicht vorhanden) und startet anschließend direkt die
     * Android-Paketinstallation.
     */
    fun downloadAndInstallUpdate() {
        // The method does nothing without a known update or while a download is already marked as
        // running.
        val manifest = _ui.value.availableUpdate ?: return
        if (_ui.value.isDownloadingUpdate) return
        val existing = _ui.value.downloadedApkFile
        // An APK from an earlier run that is still on disk goes straight to the installer, without
        // a new download.
        if (existing != null && existing.exists()) {
            launchInstaller(existing)
            return
        }
        viewModelScope.launch {
            _ui.update {
                it.copy(
                    isDownloadingUpdate = true,
                    updateDownloadProgress = 0f,
                    updateMessage = "Lade v${manifest.versionName} herunter...",
                )
            }
            // The manifest's APK URL is passed through the repository before it is handed to the
            // updater.
            val fullApkUrl = repo.resolveApkUrl(manifest.apkUrl)
            // The API key is read fresh from prefs. The progress callback writes
            // updateDownloadProgress on every report, and the result is then handled in one of the
            // two branches below.
            when (val result = updater.downloadAndVerifyApk(
                fullApkUrl,
                manifest,
                repo.prefs.fleetApiKey,
                { progress ->
                    _ui.update { it.copy(updateDownloadProgress = progress) }
                },
            )) {
                is UpdateDownloadResult.ReadyToInstall -> {
                    // The file is remembered in the state, so a later tap reuses it through the
                    // existing-file check above.
                    _ui.update {
                        it.copy(
                            isDownloadingUpdate = false,
                            updateDownloadProgress = 1f,
                            updateMessage = null,
                            downloadedApkFile = result.apkFile,
                        )
                    }
                    // The installer is launched only after the state shows the download as
                    // finished.
                    launchInstaller(result.apkFile)
                }
                is UpdateDownloadResult.Error -> {
                    _ui.update {
                        it.copy(
                            isDownloadingUpdate = false,
                            updateMessage = result.message,
                        )
                    }
                }
            }
        }
    }

    private fun launchInstaller(apkFile: File) {
        // A false return means the installer could not start, which the message treats as the
        // install-from-this-source permission missing. The next tap on install takes the
        // cached-file path.
        val launched = updater.launchInstallOrPermissionSettings(apkFile)
        if (!launched) {
            _ui.update {
                it.copy(
                    updateMessage = "Bitte 'Aus dieser Quelle zulassen' aktivieren und erneut auf 'Installieren' tippen.",
                )
            }
        }
    }

    /** Flotte vom Cloud-Server laden (Firmenname, Fahrer, Fahrzeuge) + evtl. offene Trips nachsenden. */
    fun refreshFleetAndSync() {
        viewModelScope.launch {
            // A new sync clears any earlier error before it starts.
            _ui.update { it.copy(isLoadingFleet = true, errorMessage = null) }
            // The fleet, the company profile and the sync of pending trips run one after another.
            // The pending-trip sync runs even when the fleet request fails, and its outcome is not
            // shown.
            val fleetResult = repo.refreshFleet()
            val companyResult = repo.fetchCompanyProfile()
            val companyName = companyResult.getOrNull()?.companyName?.trim().orEmpty()
            repo.syncPendingTrips()
            fleetResult.onSuccess { payload ->
                _ui.update { state ->
                    state.copy(
                        isLoadingFleet = false,
                        companyName = companyName.ifBlank { state.companyName },
                        defaultReasons = payload.defaultReasons,
                        statusMessage = buildString {
                            // The message reads, for example, "Flotte synchronisiert (3 Fahrer, 2
                            // Fahrzeuge)".
                            append("Flotte synchronisiert (")
                            append("${payload.drivers.size} Fahrer, ${payload.vehicles.size} Fahrzeuge)")
                        },
                    )
                }
            }
            fleetResult.onFailure { error ->
                _ui.update {
                    // A failure leaves companyName and defaultReasons as they were.
                    it.copy(
                        isLoadingFleet = false,
                        errorMessage = "Server nicht erreichbar (Offline-Modus aktiv): ${error.message}",
                    )
                }
            }
        }
    }

    fun dismissStatusBanner() {
        _ui.update { it.copy(statusMessage = null) }
    }

    fun dismissErrorMessage() {
        _ui.update { it.copy(errorMessage = null) }
    }

    fun clearDestination() {
        // Cancelling first stops a pending search from refilling the suggestions after they are
        // cleared.
        addressSearchJob?.cancel()
        _ui.update {
            it.copy(
                destinationQuery = "",
                selectedDestination = null,
                addressSuggestions = emptyList(),
                isSearchingAddress = false,
            )
        }
    }

    /** Bei gesperrtem Gerät bleibt der zugewiesene Mitarbeiter fest. */
    fun selectDriver(id: Long) {
        // On a locked device the driver choice comes only from the assignment, so manual picks are
        // ignored.
        if (_ui.value.driverLockEnabled) return
        _ui.update { it.copy(selectedDriverId = id) }
    }

    /**
     * Prüft die lokale PIN hinter "Mitarbeiter ändern".
     * Ohne gespeicherte PIN wird nichts blockiert.
     */
    fun verifyDriverLockPin(pin: String): Boolean {
        val stored = repo.prefs.driverLockPin
        // A blank stored PIN accepts any input. Only the entered PIN is trimmed, so " 1234 "
        // matches a stored "1234".
        return stored.isBlank() || stored == pin.trim()
    }

    /**
     * Setzt / löst die Mitarbeiterbindung am Gerät.
     */
    fun saveOperatorAssignment(driverId: Long?, lockEnabled: Boolean, newPin: String?) {
        // No driver is stored as -1, which the initial state maps back to null.
        repo.prefs.assignedDriverId = driverId ?: -1
        // The lock is only saved as on when a driver is given; asking for a lock with a null
        // driver stores off.
        repo.prefs.driverLockEnabled = lockEnabled && driverId != null
        // A null newPin keeps the stored PIN unchanged.
        if (newPin != null) {
            repo.prefs.driverLockPin = newPin
        }
        // The lock flag and PIN flag are read back from prefs, so the state reflects what was
        // saved. A null driverId leaves selectedDriverId as it was.
        _ui.update {
            it.copy(
                driverLockEnabled = repo.prefs.driverLockEnabled,
                assignedDriverId = driverId,
                hasDriverLockPin = repo.prefs.driverLockPin.isNotBlank(),
                selectedDriverId = driverId ?: it.selectedDriverId,
                statusMessage = if (repo.prefs.driverLockEnabled) {
                    "Mitarbeiter auf diesem Gerät gesperrt"
                } else {
                    "Mitarbeiter-Einstellung gespeichert"
                },
            )
        }
    }

    fun submitIncident(
        vehicleId: Long,
        description: String,
        locationText: String,
        attachments: List<PendingIncidentAttachment>,
        onResult: (Boolean, String) -> Unit,
    ) {
        // Validation failures are reported through the callback right away, before any coroutine
        // starts.
        val driverId = _ui.value.selectedDriverId
        if (driverId == null) {
            onResult(false, "Bitte zuerst einen Mitarbeiter wählen.")
            return
        }
        if (description.isBlank()) {
            onResult(false, "Bitte eine kurze Schadensbeschreibung eingeben.")
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(isSubmittingIncident = true) }
            val app = getApplication<Application>()
            // The location is taken once per report and may be null. In that case lat and lng are
            // sent as null.
            val bestGps = getBestQuickLocation(app)
            // Attachments are read on the IO dispatcher. Each one is wrapped in runCatching, so an
            // unreadable URI drops only that file and the report is still sent.
            val payloads = withContext(Dispatchers.IO) {
                attachments.mapNotNull { attachment ->
                    runCatching {
                        // A null stream or an empty file skips the attachment.
                        val data = app.contentResolver.openInputStream(attachment.uri)?.use { it.readBytes() }
                            ?: return@mapNotNull null
                        if (data.isEmpty()) return@mapNotNull null
                        // The content resolver's MIME type wins; the per-kind default is used only
                        // when it returns null.
                        val mime = app.contentResolver.getType(attachment.uri)
                            ?: when (attachment.kind) {
                                IncidentAttachmentKind.PHOTO -> "image/jpeg"
                                IncidentAttachmentKind.AUDIO -> "audio/m4a"
                            }
                        // Audio always gets m4a. Photos are matched by MIME substring, so
                        // "image/png" gives png and "image/heic" falls back to jpg.
                        val ext = when (attachment.kind) {
                            IncidentAttachmentKind.AUDIO -> "m4a"
                            IncidentAttachmentKind.PHOTO -> when {
                                mime.contains("png") -> "png"
                                mime.contains("webp") -> "webp"
                                else -> "jpg"
                            }
                        }
                        // The name is built from the kind and the byte count. For example, a
                        // 20480-byte photo becomes "quick-photo-20480.jpg".
                        IncidentAttachmentPayload(
                            fileName = "quick-${attachment.kind.name.lowercase()}-${data.size}.$ext",
                            mimeType = mime,
                            fileType = attachment.fileType,
                            bytes = data,
                        )
                    }.getOrNull()
                }
            }

            val result = repo.submitIncident(
                vehicleId = vehicleId,
                driverId = driverId,
                description = description.trim(),
                locationText = locationText.trim(),
                gpsLat = bestGps?.latitude,
                gpsLng = bestGps?.longitude,
                attachments = payloads,
            )

            // The sending flag is cleared before either outcome is handled.
            _ui.update { it.copy(isSubmittingIncident = false) }
            result.onSuccess { incident ->
                // Erfolgsbestätigung in der Statuszeile.
                _ui.update {
                    it.copy(
                        statusMessage = "Unfallmeldung #${incident.id} erfolgreich übermittelt " +
                            "(${incident.files.size} Dateien)",
                    )
                }
                onResult(true, "Gesendet (#${incident.id})")
            }
            // A failure is reported only through the callback; statusMessage is not touched.
            result.onFailure { error ->
                onResult(false, "Fehler beim Senden: ${error.message}")
            }
        }
    }

    /**
     * The lint warning is suppressed because both location permissions are checked by hand below.
     */
    @SuppressLint("MissingPermission")
    private fun getBestQuickLocation(context: Context): Location? {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough; with neither, no location is looked up.
        if (!fine && !coarse) return null
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The last known fix is read from three providers, dropping nulls and providers that
        // throw, and the newest by time is returned. No fresh fix is requested, so the result can
        // be old or null.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    fun selectVehicle(id: Long) {
        _ui.update { it.copy(selectedVehicleId = id) }
    }

    fun onDestinationQueryChange(query: String) {
        _ui.update {
            it.copy(
                destinationQuery = query,
                selectedDestination = null,
                errorMessage = null,
            )
        }
        addressSearchJob?.cancel()
        // A query with fewer than three characters after trimming, such as "ab ", clears the
        // suggestions and starts no search.
        if (query.trim().length < 3) {
            _ui.update { it.copy(addressSuggestions = emptyList(), isSearchingAddress = false) }
            return
        }
        addressSearchJob = viewModelScope.launch {
            _ui.update { it.copy(isSearchingAddress = true) }
            kotlinx.coroutines.delay(350)
            val suggestions = repo.searchAddress(query)
            _ui.update {
                it.copy(
                    isSearchingAddress = false,
                    addressSuggestions = suggestions,
                )
            }
        }
    }

    /**
     * Setting destinationQuery here does not go through onDestinationQueryChange, so choosing a
     * suggestion starts no new search.
     */
    fun selectSuggestion(suggestion: GeoSuggestionDto) {
        _ui.update {
            it.copy(
                selectedDestination = suggestion,
                destinationQuery = suggestion.displayName,
                addressSuggestions = emptyList(),
            )
        }
    }

    fun onOdometerChange(raw: String) {
        // Only digits are kept, so "12.345 km" becomes "12345".
        _ui.update { it.copy(odometerInput = raw.filter(Char::isDigit), errorMessage = null) }
    }

    fun onReasonChange(reason: String) {
        if (_ui.value.activeTrip != null) return // läuft oder wartet auf Endstand: nicht ändern
        _ui.update { it.copy(reasonInput = reason, errorMessage = null) }
    }

    /**
     * Fahrttyp wählen (nur vor Fahrtstart) — füllt den Standard-Fahrtgrund vor:
     * Privat → "Privatfahrt", Notdienst → erster Notdienst-Preset, Dienst →
     * erster Firmen-Standard bzw. der bisherige Grund.
     */
    fun selectTripType(type: TripCategory) {
        // The trip type, like the reason, is fixed while a trip is active.
        if (_ui.value.activeTrip != null) return
        _ui.update {
            it.copy(
                selectedTripType = type,
                reasonInput = when (type) {
                    TripCategory.PRIVATE -> "Privatfahrt"
                    TripCategory.NOTDIENST -> it.notdienstReasons.firstOrNull() ?: "Notdienst / Störung"
                    TripCategory.BUSINESS -> when {
                        // A business trip keeps a custom reason. Only a Notdienst preset or
                        // "Privatfahrt" is replaced by the first company default, or by
                        // "Kundenbesuch" when there is none.
                        it.reasonInput in it.notdienstReasons || it.reasonInput == "Privatfahrt" ->
                            it.defaultReasons.firstOrNull() ?: "Kundenbesuch"
                        else -> it.reasonInput
                    }
                },
                errorMessage = null,
            )
        }
    }

    fun resolveCurrentLocationAddress(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            val location = getBestQuickLocation(getApplication())
            if (location == null) {
                onResult(null)
                return@launch
            }
            val address = repo.reverseGeocode(location.latitude, location.longitude)
            // Without an address, the raw coordinates are formatted with five decimals and decimal
            // points in every locale, for example "52.52000, 13.40500".
            onResult(address ?: String.format(Locale.ROOT, "%.5f, %.5f", location.latitude, location.longitude))
        }
    }

    fun updateServerConfig(url: String, apiKey: String) {
        // The values are saved first and then read back into the state. The fleet refresh and
        // update check then run against the new server.
        repo.prefs.serverBaseUrl = url
        repo.prefs.fleetApiKey = apiKey
        _ui.update {
            it.copy(
                serverBaseUrl = repo.prefs.serverBaseUrl,
                fleetApiKey = repo.prefs.fleetApiKey,
            )
        }
        refreshFleetAndSync()
        checkForUpdates(silent = true)
    }

    fun startTrip() {
        // A single snapshot is used both for validation and inside the coroutine, so edits made
        // after the tap do not affect the started trip.
        val state = _ui.value
        val driver = state.drivers.find { it.id == state.selectedDriverId }
        val vehicle = state.vehicles.find { it.id == state.selectedVehicleId }
        // toIntOrNull also returns null for digit strings too large for Int, such as
        // "99999999999", which leads to the odometer error.
        val odometer = state.odometerInput.toIntOrNull()
        val tripCategory = state.selectedTripType
        val isPrivateTrip = tripCategory == TripCategory.PRIVATE

        // The checks run in this order, so only the first failing one sets its message. Private
        // trips skip the destination and reason checks.
        when {
            driver == null || vehicle == null -> {
                _ui.update { it.copy(errorMessage = "Bitte Fahrer und Kennzeichen auswählen.") }
                return
            }
            odometer == null || odometer < 0 -> {
                _ui.update { it.copy(errorMessage = "Bitte aktuellen Kilometerstand eingeben.") }
                return
            }
            !isPrivateTrip && state.destinationQuery.trim().isBlank() -> {
                _ui.update { it.copy(errorMessage = "Bitte ein Ziel (Straße & Hausnummer) eingeben.") }
                return
            }
            !isPrivateTrip && state.reasonInput.trim().isBlank() -> {
                _ui.update { it.copy(errorMessage = "Bitte einen Fahrtgrund angeben.") }
                return
            }
        }

        // Every failing case above returns early, so driver, vehicle and odometer are non-null
        // here.
        viewModelScope.launch {
            val trip = repo.startTrip(
                driver = driver,
                vehicle = vehicle,
                odometerStart = odometer,
                declaredDestination = state.destinationQuery.trim(),
                declaredLat = state.selectedDestination?.lat,
                declaredLng = state.selectedDestination?.lng,
                rawReason = state.reasonInput.trim(),
                tripType = tripCategory,
            )
            // Private trips start no stop monitoring; the trip stays open until the next odometer
            // reading.
            if (isPrivateTrip) {
                _ui.update {
                    it.copy(
                        destinationQuery = "",
                        selectedDestination = null,
                        odometerInput = "",
                        statusMessage = "Privatfahrt (Stand $odometer km) erfasst · wartet auf nächsten Stand",
                        errorMessage = null,
                    )
                }
            } else {
                // Business and Notdienst trips start the monitor service with the stop threshold
                // from prefs.
                TripMonitorService.startForTrip(
                    context = getApplication(),
                    clientTripId = trip.clientTripId,
                    declaredDestination = trip.declaredDestination,
                    stopThresholdMinutes = repo.prefs.stopThresholdMinutes,
                )
                val label = if (tripCategory == TripCategory.NOTDIENST) "Notdienst" else "Fahrt"
                // selectedTripType and reasonInput are kept, so the next trip starts with the same
                // type and reason.
                _ui.update {
                    it.copy(
                        destinationQuery = "",
                        selectedDestination = null,
                        odometerInput = "",
                        statusMessage = "$label gestartet · Stillstand-Überwachung (${repo.prefs.stopThresholdMinutes} Min.) aktiv",
                        errorMessage = null,
                    )
                }
            }
        }
    }

    fun manualFinishActiveTrip() {
        val trip = _ui.value.activeTrip ?: return
        // While the monitor service is running, finishing is handed to it. Otherwise the
        // repository closes the trip directly as a manual driver close.
        if (_ui.value.monitorState.isMonitoring) {
            TripMonitorService.requestManualFinish(getApplication(), trip.clientTripId)
        } else {
            viewModelScope.launch {
                repo.finishTrip(trip.clientTripId, null, null, TripCloseSource.MANUAL_DRIVER, 0)
            }
        }
    }
}
