/*
 * Stand-in for the fleet backend that the app talks to; not part of the app. It answers the
 * requests FleetApiClient makes (bootstrap, company profile, trip start/finish, update check and
 * APK download, incident upload) from the seed file stubs/fleet-seed.json and keeps everything it
 * receives in memory, in thread-safe collections that tests can read. The seed's releases are
 * offered only when asked (main does); tests add their own with addRelease. Run it by hand with
 *   mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.oblelia.stubs.FleetStubServerKt -Dexec.args="8080 [fleetKey]"
 */
package com.oblelia.stubs

import com.oblelia.shared.ApiErrorDto
import com.oblelia.shared.AppReleaseDto
import com.oblelia.shared.ArrivalEvaluation
import com.oblelia.shared.CompanyProfileDto
import com.oblelia.shared.DriverDto
import com.oblelia.shared.FinishTripRequest
import com.oblelia.shared.FleetBootstrapDto
import com.oblelia.shared.IncidentDto
import com.oblelia.shared.IncidentFileDto
import com.oblelia.shared.StartTripRequest
import com.oblelia.shared.TripDto
import com.oblelia.shared.TripStatus
import com.oblelia.shared.UpdateCheckResponseDto
import com.oblelia.shared.VehicleDto
import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** One release entry of the seed file; [apkFile] is resolved relative to the seed file's folder. */
@Serializable
data class SeedRelease(
    val id: Long,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String = "",
    val mandatory: Boolean = false,
    val publishedAtIso: String,
    val apkFile: String,
    val sha256Override: String? = null,
)

/** Layout of stubs/fleet-seed.json. */
@Serializable
data class FleetSeed(
    val drivers: List<DriverDto>,
    val vehicles: List<VehicleDto>,
    val stopThresholdMinutes: Int = 20,
    val destinationToleranceMeters: Double = 250.0,
    val defaultReasons: List<String> = emptyList(),
    val company: CompanyProfileDto = CompanyProfileDto(),
    val releases: List<SeedRelease> = emptyList(),
)

/** A release the stub offers; [apkUrl] is the path under which [apkFile] is served. */
data class StubRelease(
    val id: Long,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkFile: File,
    val mandatory: Boolean = false,
    val releaseNotes: String = "",
    val publishedAtIso: String = Instant.now().toString(),
    /** When set, reported instead of the real SHA-256 (simulates a corrupt checksum). */
    val sha256Override: String? = null,
)

/** One received file part of an incident upload. */
data class ReceivedFile(val fileName: String, val contentType: String, val fileType: String?, val bytes: ByteArray)

/** One received incident upload: text form fields (without fileTypes[]), fileTypes[] values and files. */
data class ReceivedIncident(
    val incidentId: Long,
    val fields: Map<String, String>,
    val fileTypes: List<String>,
    val files: List<ReceivedFile>,
) {
    val fileNames: List<String> get() = files.map { it.fileName }
    val contentTypes: List<String> get() = files.map { it.contentType }
}

class FleetStubServer(
    port: Int = 0,
    private val fleetKey: String? = null,
    seedFile: File = File("stubs/fleet-seed.json"),
    /** Whether the seed file's releases are offered from the start; tests start with none. */
    offerSeedReleases: Boolean = false,
) : LoopbackStubServer(port) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    val seed: FleetSeed = json.decodeFromString(FleetSeed.serializer(), seedFile.readText())

    private val tripMap = ConcurrentHashMap<String, TripDto>()
    /** Stored trips by clientTripId (latest state). */
    val trips: Map<String, TripDto> get() = tripMap
    /** (clientTripId, body) of every finish call in the order received, also for unknown ids. */
    val finishRequests: MutableList<Pair<String, FinishTripRequest>> = CopyOnWriteArrayList()
    val incidents: MutableList<IncidentDto> = CopyOnWriteArrayList()
    val incidentUploads: MutableList<ReceivedIncident> = CopyOnWriteArrayList()
    /** Releases offered by the update check; tests may change it (see addRelease/clearReleases). */
    val releases: MutableList<StubRelease> = CopyOnWriteArrayList(
        seed.releases.filter { offerSeedReleases }.map {
            StubRelease(it.id, it.versionCode, it.versionName, it.apkUrl,
                File(seedFile.absoluteFile.parentFile, it.apkFile), it.mandatory, it.releaseNotes,
                it.publishedAtIso, it.sha256Override)
        }
    )
    private val downloads = AtomicInteger(0)
    /** How many times an APK file was served. */
    val apkDownloads: Int get() = downloads.get()
    /** "METHOD /path?query" of every request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val tripIds = AtomicLong(0)
    private val incidentIds = AtomicLong(0)
    private val fileIds = AtomicLong(0)
    private val releaseIds = AtomicLong(1000)
    private val lock = Any()
    /** The bootstrap answer as served. */
    fun bootstrap(): FleetBootstrapDto = FleetBootstrapDto(seed.drivers, seed.vehicles,
        seed.stopThresholdMinutes, seed.destinationToleranceMeters, seed.defaultReasons)

    /** Offers a release (replacing any with the same versionCode), served at /downloads/oblelia-NAME.apk. */
    fun addRelease(
        versionCode: Int, versionName: String, apkFile: File, mandatory: Boolean = false,
        releaseNotes: String = "", sha256Override: String? = null,
    ): StubRelease {
        val r = StubRelease(releaseIds.incrementAndGet(), versionCode, versionName,
            "/downloads/oblelia-$versionName.apk", apkFile, mandatory, releaseNotes,
            sha256Override = sha256Override)
        releases.removeIf { it.versionCode == versionCode }
        releases.add(r)
        return r
    }

    fun clearReleases() = releases.clear()

    private fun error(ex: HttpExchange, status: Int, msg: String) =
        ex.sendJson(status, json.encodeToString(ApiErrorDto.serializer(), ApiErrorDto(msg)))

    override fun handle(ex: HttpExchange) {
        try {
            val method = ex.requestMethod.uppercase()
            val path = ex.requestURI.path
            requests.add("$method ${ex.requestURI}")
            if (fleetKey != null && ex.requestHeaders.getFirst("X-Fleet-Key") != fleetKey) {
                return error(ex, 401, "Ungültiger oder fehlender Fleet-Key")
            }
            val finish = Regex("^/api/trips/by-client/([^/]+)/finish$").find(path)
            when {
                method == "GET" && path == "/api/fleet/bootstrap" ->
                    ex.sendJson(200, json.encodeToString(FleetBootstrapDto.serializer(), bootstrap()))
                method == "GET" && path == "/api/company/profile" ->
                    ex.sendJson(200, json.encodeToString(CompanyProfileDto.serializer(), seed.company))
                method == "POST" && path == "/api/trips/start" -> startTrip(ex)
                method == "POST" && finish != null -> finishTrip(ex, finish.groupValues[1])
                method == "GET" && path == "/api/app/update" -> updateCheck(ex)
                method == "POST" && path == "/api/incidents" -> createIncident(ex)
                method == "GET" && releases.any { it.apkUrl == path } -> {
                    val r = releases.last { it.apkUrl == path }
                    downloads.incrementAndGet()
                    ex.send(200, r.apkFile.readBytes(), "application/vnd.android.package-archive")
                }
                else -> error(ex, 404, "Nicht gefunden: $method $path")
            }
        } catch (e: Exception) {
            val bad = e is IllegalArgumentException // includes SerializationException
            runCatching { error(ex, if (bad) 400 else 500, "${e.javaClass.simpleName}: ${e.message}") }
        } finally {
            ex.close()
        }
    }

    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun startTrip(ex: HttpExchange) {
        val req = json.decodeFromString(StartTripRequest.serializer(), body(ex))
        val trip = synchronized(lock) {
            tripMap[req.clientTripId]?.let { return ex.sendJson(200, json.encodeToString(TripDto.serializer(), it)) }
            val driver = seed.drivers.find { it.id == req.driverId }
                ?: return error(ex, 400, "Unbekannter Fahrer: ${req.driverId}")
            val vehicle = seed.vehicles.find { it.id == req.vehicleId }
                ?: return error(ex, 400, "Unbekanntes Fahrzeug: ${req.vehicleId}")
            TripDto(
                id = tripIds.incrementAndGet(), clientTripId = req.clientTripId,
                startedAtIso = req.startedAtIso, driverId = driver.id, driverName = driver.name,
                vehicleId = vehicle.id, vehiclePlate = vehicle.licensePlate,
                odometerStart = req.odometerStart, declaredDestination = req.declaredDestination,
                declaredLat = req.declaredLat, declaredLng = req.declaredLng, rawReason = req.rawReason,
                status = TripStatus.IN_PROGRESS, tripType = req.tripType,
            ).also { tripMap[req.clientTripId] = it }
        }
        println("[fleet-stub] trip started: id=${trip.id} client=${trip.clientTripId} ${trip.driverName} ${trip.vehiclePlate} -> '${trip.declaredDestination}'")
        ex.sendJson(200, json.encodeToString(TripDto.serializer(), trip))
    }

    private fun finishTrip(ex: HttpExchange, clientTripId: String) {
        val req = json.decodeFromString(FinishTripRequest.serializer(), body(ex))
        finishRequests.add(clientTripId to req)
        val trip = synchronized(lock) {
            val old = tripMap[clientTripId] ?: return error(ex, 404, "Unbekannte Fahrt: $clientTripId")
            val eval = evaluate(old.declaredLat, old.declaredLng, req.finalGpsLat, req.finalGpsLng)
            old.copy(
                endedAtIso = req.endedAtIso, finalGpsLat = req.finalGpsLat, finalGpsLng = req.finalGpsLng,
                closeSource = req.closeSource, status = TripStatus.FINISHED,
                gpsDistanceMeters = eval.distanceMeters, gpsMatchOk = eval.withinTolerance,
            ).also { tripMap[clientTripId] = it }
        }
        println("[fleet-stub] trip finished: id=${trip.id} client=$clientTripId ${trip.closeSource} distance=${trip.gpsDistanceMeters} ok=${trip.gpsMatchOk}")
        ex.sendJson(200, json.encodeToString(TripDto.serializer(), trip))
    }

    private fun evaluate(lat1: Double?, lng1: Double?, lat2: Double?, lng2: Double?): ArrivalEvaluation {
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) return ArrivalEvaluation(null, null)
        val d = haversineMeters(lat1, lng1, lat2, lng2)
        return ArrivalEvaluation(d, d <= seed.destinationToleranceMeters)
    }

    private fun updateCheck(ex: HttpExchange) {
        val current = ex.queryParams()["currentVersionCode"]?.toIntOrNull() ?: 0
        val r = releases.filter { it.versionCode > current }.maxByOrNull { it.versionCode }
        val latest = r?.let {
            val bytes = it.apkFile.readBytes()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { b -> "%02x".format(b) }
            AppReleaseDto(it.id, it.versionCode, it.versionName, it.apkUrl, it.sha256Override ?: sha,
                bytes.size.toLong(), it.releaseNotes, it.mandatory, it.publishedAtIso)
        }
        ex.sendJson(200, json.encodeToString(UpdateCheckResponseDto.serializer(),
            UpdateCheckResponseDto(latest != null, current, latest)))
    }

    private fun createIncident(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return error(ex, 400, "multipart/form-data mit boundary erwartet")
        val fields = LinkedHashMap<String, String>()
        val fileTypes = mutableListOf<String>()
        val parts = mutableListOf<Triple<String, String, ByteArray>>()
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = dispositionParam(cd, "name")
                val fileName = dispositionParam(cd, "filename")
                val bytes = part.body.readByteArray()
                when {
                    fileName != null -> parts += Triple(fileName, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                    name == "fileTypes[]" -> fileTypes += bytes.toString(Charsets.UTF_8)
                    name != null -> fields[name] = bytes.toString(Charsets.UTF_8)
                }
            }
        }
        val vehicleId = fields["vehicleId"]?.toLongOrNull() ?: return error(ex, 400, "vehicleId fehlt")
        val driverId = fields["driverId"]?.toLongOrNull() ?: return error(ex, 400, "driverId fehlt")
        val occurredAt = fields["occurredAtIso"] ?: return error(ex, 400, "occurredAtIso fehlt")
        val vehicle = seed.vehicles.find { it.id == vehicleId } ?: return error(ex, 400, "Unbekanntes Fahrzeug: $vehicleId")
        val driver = seed.drivers.find { it.id == driverId } ?: return error(ex, 400, "Unbekannter Fahrer: $driverId")
        val id = incidentIds.incrementAndGet()
        val now = Instant.now().toString()
        val files = parts.mapIndexed { i, (name, type, _) ->
            IncidentFileDto(
                id = fileIds.incrementAndGet(), incidentId = id, fileType = fileTypes.getOrNull(i) ?: "DAMAGE_PHOTO",
                fileName = name, fileUrl = "/files/incidents/$id/" + URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20"),
                mimeType = type, uploadedAtIso = now,
            )
        }
        val incident = IncidentDto(
            id = id, vehicleId = vehicleId, vehiclePlate = vehicle.licensePlate, driverId = driverId,
            driverName = driver.name, occurredAtIso = occurredAt,
            gpsLat = fields["gpsLat"]?.toDoubleOrNull(), gpsLng = fields["gpsLng"]?.toDoubleOrNull(),
            locationText = fields["locationText"].orEmpty(), description = fields["description"].orEmpty(),
            status = "OPEN", createdAtIso = now, files = files,
        )
        incidentUploads.add(ReceivedIncident(id, fields, fileTypes,
            parts.mapIndexed { i, (name, type, bytes) -> ReceivedFile(name, type, fileTypes.getOrNull(i), bytes) }))
        incidents.add(incident)
        println("[fleet-stub] incident stored: id=$id ${vehicle.licensePlate} ${driver.name} files=${files.map { "${it.fileName}(${it.fileType},${it.mimeType})" }}")
        ex.sendJson(200, json.encodeToString(IncidentDto.serializer(), incident))
    }

    private fun dispositionParam(header: String, key: String): String? {
        val m = Regex("(?:^|;)\\s*" + key + "=(?:\"([^\"]*)\"|([^;]*))", RegexOption.IGNORE_CASE).find(header) ?: return null
        return m.groupValues[1].ifEmpty { m.groupValues[2].trim() }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val server = FleetStubServer(port, args.getOrNull(1)?.takeIf { it.isNotBlank() }, offerSeedReleases = true).apply { start() }
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("[fleet-stub] listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
