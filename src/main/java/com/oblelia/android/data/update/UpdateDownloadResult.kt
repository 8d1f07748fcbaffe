/*
 * Outcome of an update download: an APK that is verified and ready for the installer, or a
 * message that says why not.
 */
package com.oblelia.android.data.update

import java.io.File

sealed class UpdateDownloadResult {
    data class ReadyToInstall(val apkFile: File) : UpdateDownloadResult()
    data class Error(val message: String) : UpdateDownloadResult()
}
