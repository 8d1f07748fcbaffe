/*
 * Reads the content of each pending incident attachment fully into memory as an upload payload.
 */
package com.oblelia.android.ui

import android.app.Application
import com.oblelia.android.data.remote.IncidentAttachmentPayload

internal fun readIncidentPayloads(
    attachments: List<PendingIncidentAttachment>,
    appCtx: Application,
): List<IncidentAttachmentPayload> = attachments.mapNotNull { attachment ->
    runCatching {
        // A null stream or any exception while opening or reading silently drops that attachment,
        // so the result can be shorter than the input.
        appCtx.contentResolver.openInputStream(attachment.uri)?.use { input ->
            IncidentAttachmentPayload(
                fileName = attachment.displayName,
                mimeType = attachment.mimeType,
                fileType = attachment.fileType,
                bytes = input.readBytes(),
            )
        }
    }.getOrNull()
}
