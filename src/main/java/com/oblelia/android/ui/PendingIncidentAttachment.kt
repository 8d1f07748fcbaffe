/*
 * Holds a picked attachment's URI and metadata until its bytes are read.
 */
package com.oblelia.android.ui

import android.net.Uri

data class PendingIncidentAttachment(
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val fileType: String,
    val kind: IncidentAttachmentKind,
)
