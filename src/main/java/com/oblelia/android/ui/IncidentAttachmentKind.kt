/*
 * What an incident attachment holds; it picks the default MIME type and file extension.
 */
package com.oblelia.android.ui

enum class IncidentAttachmentKind { PHOTO, AUDIO }
