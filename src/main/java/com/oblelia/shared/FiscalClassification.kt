/*
 * Serializable enum of classification labels; kotlinx.serialization encodes each one by its
 * constant name by default.
 */
package com.oblelia.shared

import kotlinx.serialization.Serializable

@Serializable
enum class FiscalClassification {
    UNCLASSIFIED,
    BUSINESS,
    NOTDIENST,
    PRIVATE,
    MIXED,
    COMMUTE,
    DISCREPANCY
}
