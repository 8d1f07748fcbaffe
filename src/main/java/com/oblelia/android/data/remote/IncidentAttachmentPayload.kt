/*
 * One attachment of an incident report, read into memory, as FleetApiClient uploads it.
 */
package com.oblelia.android.data.remote

class IncidentAttachmentPayload(
    val fileName: String,
    val mimeType: String,
    val fileType: String,
    val bytes: ByteArray,
)
