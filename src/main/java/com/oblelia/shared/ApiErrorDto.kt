package com.oblelia.shared

import kotlinx.serialization.Serializable

/**
 * Einheitliches Error-Envelope für die API: `{"error": "<lesbare Fehlermeldung>"}`.
 */
@Serializable
data class ApiErrorDto(val error: String)
