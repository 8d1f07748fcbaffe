/*
 * Serializable payload with one flag that sets the active or inactive state.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

@Serializable
data class ToggleActiveRequest(val active: Boolean)
