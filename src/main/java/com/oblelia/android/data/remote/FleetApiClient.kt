/*
 * Wraps the fleet backend's HTTP endpoints as suspend functions. Each one builds an OkHttp request
 * against the base URL from AppPreferences, adds the optional fleet key header and runs the
 * blocking call on the IO dispatcher. It then reads the whole body, throws an IOException carrying
 * the status code and body text on a non-2xx status, and otherwise decodes the JSON into a shared
 * DTO. The base URL and key are read on every call, so a changed preference applies to the next
 * request. All calls share one Json instance and one OkHttpClient.
 */
package com.oblelia.android.data.remote

import com.oblelia.android.data.local.AppPreferences
import com.oblelia.shared.CompanyProfileDto
import com.oblelia.shared.FinishTripRequest
import com.oblelia.shared.FleetBootstrapDto
import com.oblelia.shared.IncidentDto
import com.oblelia.shared.StartTripRequest
import com.oblelia.shared.TripDto
import com.oblelia.shared.UpdateCheckResponseDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Ruft das Fleet-Backend auf. Die blockierenden Aufrufe laufen
 * auf Dispatchers.IO.
 */
class FleetApiClient(private val prefs: AppPreferences) {

    private val json = Json {
        // Lets responses carry fields the DTOs do not declare without making decoding fail.
        ignoreUnknownKeys = true
        // Request bodies also include properties that still hold their default values, so the
        // server receives every field.
        encodeDefaults = true
    }

    /**
     * When a timeout is hit, OkHttp throws an IOException (a SocketTimeoutException), which
     * reaches the caller from execute().
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /** Setzt den Header "X-Fleet-Key", sofern ein Key hinterlegt ist. */
    private fun Request.Builder.withFleetHeaders(): Request.Builder {
        // The key is read per request; if it is null or blank, the header is left out and the
        // request is still sent.
        val key = prefs.fleetApiKey
        if (!key.isNullOrBlank()) header("X-Fleet-Key", key)
        return this
    }

    suspend fun fetchBootstrap(): FleetBootstrapDto = withContext(Dispatchers.IO) {
        val url = "${prefs.serverBaseUrl}/api/fleet/bootstrap"
        val req = Request.Builder().url(url).get().withFleetHeaders().build()
        // use closes the response even if decoding throws. The body is read before the status
        // check so the error message can include the server's text; a missing body becomes an
        // empty string.
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IOException("Serverfehler ${resp.code}: $body")
            }
            // A body that does not match the DTO throws a kotlinx serialization exception rather
            // than an IOException.
            json.decodeFromString(FleetBootstrapDto.serializer(), body)
        }
    }

    suspend fun startTrip(payload: StartTripRequest): TripDto = withContext(Dispatchers.IO) {
        val url = "${prefs.serverBaseUrl}/api/trips/start"
        // The body is serialized with the shared Json instance, so encodeDefaults applies here as
        // well.
        val bodyJson = json.encodeToString(StartTripRequest.serializer(), payload)
        val req = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody(jsonMediaType))
            .withFleetHeaders()
            .build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IOException("Serverfehler ${resp.code}: $body")
            }
            json.decodeFromString(TripDto.serializer(), body)
        }
    }

    suspend fun finishTripByClientId(clientTripId: String, payload: FinishTripRequest): TripDto =
        withContext(Dispatchers.IO) {
            // The trip is addressed by the client trip id passed in, not by a server-assigned id.
            val url = "${prefs.serverBaseUrl}/api/trips/by-client/$clientTripId/finish"
            val bodyJson = json.encodeToString(FinishTripRequest.serializer(), payload)
            val req = Request.Builder()
                .url(url)
                .post(bodyJson.toRequestBody(jsonMediaType))
                .withFleetHeaders()
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IOException("Serverfehler ${resp.code}: $body")
                json.decodeFromString(TripDto.serializer(), body)
            }
        }

    suspend fun checkForUpdate(currentVersionCode: Int): UpdateCheckResponseDto = withContext(Dispatchers.IO) {
        // For example, currentVersionCode 42 sends the query currentVersionCode=42 to the update
        // endpoint.
        val url = "${prefs.serverBaseUrl}/api/app/update?currentVersionCode=$currentVersionCode"
        val req = Request.Builder().url(url).get().withFleetHeaders().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("Serverfehler ${resp.code}: $body")
            json.decodeFromString(UpdateCheckResponseDto.serializer(), body)
        }
    }

    suspend fun fetchCompanyProfile(): CompanyProfileDto = withContext(Dispatchers.IO) {
        val url = "${prefs.serverBaseUrl}/api/company/profile"
        val req = Request.Builder().url(url).get().withFleetHeaders().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("Serverfehler ${resp.code}: $body")
            json.decodeFromString(CompanyProfileDto.serializer(), body)
        }
    }

    suspend fun submitIncident(
        vehicleId: Long, driverId: Long, description: String,
        locationText: String, gpsLat: Double?, gpsLng: Double?,
        occurredAtIso: String, attachments: List<IncidentAttachmentPayload>
    ): IncidentDto = withContext(Dispatchers.IO) {
        val url = "${prefs.serverBaseUrl}/api/incidents"
        // The text parts are always sent, even when the strings are empty.
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("vehicleId", vehicleId.toString())
            .addFormDataPart("driverId", driverId.toString())
            .addFormDataPart("description", description)
            .addFormDataPart("locationText", locationText)
            .addFormDataPart("occurredAtIso", occurredAtIso)

        // Each coordinate is added only when it is non-null, so a missing value is left out of the
        // form rather than sent as text.
        gpsLat?.let { mb.addFormDataPart("gpsLat", it.toString()) }
        gpsLng?.let { mb.addFormDataPart("gpsLng", it.toString()) }

        // Each attachment appends one file part and one fileTypes[] part in the same order, so the
        // nth type belongs to the nth file. An empty list sends no file parts.
        for (att in attachments) {
            mb.addFormDataPart(
                "files[]",
                att.fileName,
                att.bytes.toRequestBody(att.mimeType.toMediaType())
            )
            mb.addFormDataPart("fileTypes[]", att.fileType)
        }

        val req = Request.Builder()
            .url(url)
            .post(mb.build())
            .withFleetHeaders()
            .build()

        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("Serverfehler ${resp.code}: $body")
            json.decodeFromString(IncidentDto.serializer(), body)
        }
    }

    /**
     * Relative URLs werden an die Server-Basis-URL angehängt,
     * absolute http(s)-URLs bleiben unverändert.
     */
    fun resolveFullUrl(apkUrl: String): String {
        // The scheme check is an exact prefix match. trimStart removes every leading slash, so
        // "files/app.apk" and "/files/app.apk" both become the base URL followed by
        // "/files/app.apk".
        return if (apkUrl.startsWith("http://") || apkUrl.startsWith("https://")) apkUrl
        else "${prefs.serverBaseUrl}/${apkUrl.trimStart('/')}"
    }
}
