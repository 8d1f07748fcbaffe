/*
 * Serializable set of statuses a trip can hold, encoded by constant name.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

@Serializable
enum class TripStatus { IN_PROGRESS, FINISHED, VALIDATED }
