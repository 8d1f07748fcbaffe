/*
 * Stand-in for a Photon geocoder (the address search / reverse geocoding service the app asks);
 * not part of the app. It answers Photon's GeoJSON format from the small fixed address list in
 * stubs/photon-addresses.json. Run it by hand with
 *   mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.oblelia.stubs.PhotonStubServerKt -Dexec.args=2322
 */
package com.oblelia.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File

class PhotonStubServer(
    port: Int = 0,
    addressFile: File = File("stubs/photon-addresses.json"),
) : LoopbackStubServer(port) {

    /** One address: its Photon properties (every field of the file entry except lat/lon) and its point. */
    data class Address(val properties: JsonObject, val lat: Double, val lon: Double) {
        val searchText: String = properties.values.joinToString(" ") { (it as? JsonPrimitive)?.content ?: "" }.lowercase()
    }

    val addresses: List<Address> = Json.parseToJsonElement(addressFile.readText()).jsonArray.map { el ->
        val o = el.jsonObject
        Address(JsonObject(o - "lat" - "lon"), o.getValue("lat").jsonPrimitive.double, o.getValue("lon").jsonPrimitive.double)
    }
    /** "METHOD /path?query" of every request, in order. */

    fun search(query: String, limit: Int = 10): List<Address> {
        // Each word split on whitespace or commas must appear as a plain substring of the joined
        // property values, and hits keep file order. Photon itself runs a fuzzy full-text search
        // that ranks its results, so a misspelled word that Photon would still match finds nothing
        // here.
        val words = query.replace(',', ' ').lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return addresses.filter { a -> words.all { a.searchText.contains(it) } }.take(limit)
    }

    fun nearest(lat: Double, lon: Double): Address? =
        addresses.minByOrNull { haversineMeters(lat, lon, it.lat, it.lon) }

    override fun handle(ex: HttpExchange) {
        try {
            val q = ex.queryParams()
            when (ex.requestURI.path) {
                "/api", "/api/" -> ex.sendJson(200, collection(search(q["q"].orEmpty(), q["limit"]?.toIntOrNull() ?: 10)))
                "/reverse", "/reverse/" -> {
                    val lat = q["lat"]?.toDoubleOrNull()
                    val lon = q["lon"]?.toDoubleOrNull()
                    if (lat == null || lon == null) ex.sendJson(400, """{"message":"missing lat/lon"}""")
                    else ex.sendJson(200, collection(listOfNotNull(nearest(lat, lon))))
                }
                else -> ex.sendJson(404, """{"message":"not found"}""")
            }
        } catch (e: Exception) {
            runCatching { ex.sendJson(500, buildJsonObject { put("message", e.toString()) }.toString()) }
        } finally {
            ex.close()
        }
    }

    private fun collection(list: List<Address>): String = buildJsonObject {
        put("type", "FeatureCollection")
        put("features", JsonArray(list.map { a ->
            buildJsonObject {
                put("type", "Feature")
                put("geometry", buildJsonObject {
                    put("type", "Point")
                    put("coordinates", JsonArray(listOf(JsonPrimitive(a.lon), JsonPrimitive(a.lat))))
                })
                put("properties", a.properties)
            }
        }))
    }.toString()
}

fun main(args: Array<String>) {
    val server = PhotonStubServer(args.getOrNull(0)?.toIntOrNull() ?: 2322).apply { start() }
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("[photon-stub] listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
