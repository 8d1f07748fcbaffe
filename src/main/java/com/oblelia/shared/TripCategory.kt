/*
 * Serializable set of categories a trip can be assigned, encoded by constant name.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

@Serializable
enum class TripCategory { BUSINESS, PRIVATE, NOTDIENST }
