/*
 * Serializable request naming a new driver; if the input omits role, it becomes DRIVER.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

@Serializable
data class CreateDriverRequest(
    val name: String,
    val role: String = "DRIVER",
)
