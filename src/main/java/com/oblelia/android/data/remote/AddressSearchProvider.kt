package com.oblelia.android.data.remote

import com.oblelia.shared.GeoSuggestionDto

/**
 * Adresssuche (Geocoding) und Reverse-Geocoding.
 */
interface AddressSearchProvider {

    /**
     * Sucht nach Adressen zu [query].
     */
    suspend fun search(query: String): List<GeoSuggestionDto>

    /**
     * Wandelt GPS-Koordinaten in eine Adresse um.
     */
    suspend fun reverseGeocode(lat: Double, lng: Double): String?
}
