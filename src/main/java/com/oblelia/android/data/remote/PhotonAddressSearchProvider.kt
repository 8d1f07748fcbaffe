/*
 * Address search and reverse geocoding through a Photon geocoder. The base URL is read from the
 * JVM system property "oblelia.photon.url" when it is set, else Photon's public service is used.
 * A server that can't be reached, or answers with an error, gives no suggestions and no address,
 * so typing a destination and resolving a GPS position keep working offline.
 */
package com.oblelia.android.data.remote

import com.oblelia.shared.GeoSuggestionDto
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class PhotonAddressSearchProvider(
    private val baseUrl: String = System.getProperty("oblelia.photon.url") ?: "https://photon.komoot.io",
) : AddressSearchProvider {

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    override suspend fun search(query: String): List<GeoSuggestionDto> =
        fetchFeatures(
            baseUrl.toHttpUrl().newBuilder().addPathSegment("api")
                .addQueryParameter("q", query.trim())
                .addQueryParameter("limit", "6")
                .addQueryParameter("lang", "de")
                .build(),
        ).mapNotNull(::toSuggestion)

    override suspend fun reverseGeocode(lat: Double, lng: Double): String? =
        fetchFeatures(
            baseUrl.toHttpUrl().newBuilder().addPathSegment("reverse")
                .addQueryParameter("lat", lat.toString())
                .addQueryParameter("lon", lng.toString())
                .addQueryParameter("lang", "de")
                .build(),
        ).firstNotNullOfOrNull(::toSuggestion)?.displayName

    private suspend fun fetchFeatures(url: HttpUrl): List<JsonObject> = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                Json.parseToJsonElement(resp.body?.string().orEmpty())
                    .jsonObject["features"]?.jsonArray?.map { it.jsonObject }.orEmpty()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * "Straße Hausnummer, PLZ Ort" from a GeoJSON feature; the feature's name stands in for a
     * missing street. Features without a point or any text are dropped.
     */
    private fun toSuggestion(feature: JsonObject): GeoSuggestionDto? {
        val coordinates = feature["geometry"]?.jsonObject?.get("coordinates")?.jsonArray ?: return null
        val props = feature["properties"]?.jsonObject ?: JsonObject(emptyMap())
        fun prop(key: String) = props[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        val street = listOfNotNull(prop("street"), prop("housenumber")).joinToString(" ")
        val place = listOfNotNull(prop("postcode"), prop("city")).joinToString(" ")
        val displayName = listOf(street.ifBlank { prop("name").orEmpty() }, place)
            .filter { it.isNotBlank() }
            .joinToString(", ")
        if (displayName.isBlank()) return null
        return GeoSuggestionDto(
            displayName = displayName,
            lat = coordinates[1].jsonPrimitive.double,
            lng = coordinates[0].jsonPrimitive.double,
        )
    }
}
