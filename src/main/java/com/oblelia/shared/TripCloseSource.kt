/*
 * Serializable set of reasons recording how a trip was closed.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

@Serializable
enum class TripCloseSource {
    AUTO_STILLNESS_20M,
    MANUAL_DRIVER,
    ADMIN_OVERRIDE,
    PRIVATE_ODO_ONLY,
}
