/*
 * The in-app update as the view model drives it against the fleet stand-in's releases.
 */
package com.oblelia.android.data.update

import android.content.Intent
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.oblelia.android.AppTestBase
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppUpdaterTest : AppTestBase() {

    /**
     * The APK is read from a path relative to the test's working directory, and its bytes serve as
     * the expected download.
     */
    private val apk = File("stubs/releases/oblelia-2.2.0.apk")

    @Test
    fun mandatoryUpdateIsDownloadedVerifiedAndHandedToTheInstaller() {
        // A mandatory release, versionCode 5, is expected to open the update dialog from the view
        // model's startup check without any action by the user.
        fleet.addRelease(versionCode = 5, versionName = "2.2.0", apkFile = apk, mandatory = true, releaseNotes = "Neu")
        val vm = readyViewModel()
        awaitUntil { vm.ui.value.showUpdateDialog }

        // Robolectric has not yet granted package installs, so after the download the app is
        // expected to open the unknown-sources settings and leave a hint, not start the installer.
        vm.downloadAndInstallUpdate()
        awaitUntil { vm.ui.value.downloadedApkFile != null && vm.ui.value.updateMessage != null }
        assertEquals(1f, vm.ui.value.updateDownloadProgress)
        assertArrayEquals(apk.readBytes(), vm.ui.value.downloadedApkFile!!.readBytes())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertTrue(vm.ui.value.updateMessage!!.startsWith("Bitte 'Aus dieser Quelle zulassen'"))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        vm.downloadAndInstallUpdate()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(1, fleet.apkDownloads)
    }

    @Test
    fun checksumMismatchDiscardsTheDownload() {
        // sha256Override replaces the published checksum with one that the APK's bytes do not
        // match.
        fleet.addRelease(versionCode = 5, versionName = "2.2.0", apkFile = apk, mandatory = false, releaseNotes = "Neu", sha256Override = "0".repeat(64))
        val vm = readyViewModel()
        // This waits for the startup check to finish, then checks that an optional release stays
        // quiet until the user asks.
        awaitUntil { vm.ui.value.availableUpdate != null && !vm.ui.value.isCheckingUpdate }
        assertFalse("an optional release opens no dialog by itself", vm.ui.value.showUpdateDialog)
        vm.checkForUpdates()
        awaitUntil { vm.ui.value.showUpdateDialog }
        vm.downloadAndInstallUpdate()
        awaitUntil { !vm.ui.value.isDownloadingUpdate && vm.ui.value.updateMessage?.startsWith("Prüfsumme falsch") == true }
        // On a mismatch the file is expected to be deleted from the cache, and nothing is handed
        // to the installer.
        assertNull(vm.ui.value.downloadedApkFile)
        assertFalse(File(app.cacheDir, "updates/oblelia-2.2.0.apk").exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun manualCheckWithoutNewerReleaseSaysTheAppIsCurrent() {
        val vm = readyViewModel()
        vm.checkForUpdates()
        awaitUntil { vm.ui.value.updateMessage != null }
        assertEquals("App ist aktuell (v2.1.0)", vm.ui.value.updateMessage)
        assertFalse(vm.ui.value.showUpdateDialog)
    }
}
