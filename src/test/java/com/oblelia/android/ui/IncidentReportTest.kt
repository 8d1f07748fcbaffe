/*
 * The damage report as a driver sends it: camera photo and picked image come back through the
 * activity's result registry, the 📍 place from Robolectric's location manager and the Photon
 * stand-in, and the upload lands at the fleet stand-in.
 */
package com.oblelia.android.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class IncidentReportTest : ScreenTestBase() {

    /** Answers the next launched request, an [action], as the camera or picker app would after [work]. */
    private fun answer(action: String, data: Intent? = null, work: (Intent) -> Unit = {}) {
        // Robolectric records launched intents instead of opening other apps, so the test takes
        // the recorded request, checks its action, runs [work] and then dispatches RESULT_OK under
        // the same request code, which fires the launcher's callback.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        work(request.intent)
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, data)
    }

    @Test
    fun reportWithTwoPicturesAndGpsPlaceIsSent() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.20163; longitude = 16.34974; time = System.currentTimeMillis() },
        )
        launchScreen()
        click("Unfall / Schaden mit Fotos melden")
        type("Beschreibung des Unfalls / Schadens *", "Spiegel beim Einparken abgebrochen")
        compose.onNodeWithContentDescription("GPS-Adresse").performClick()
        awaitText("Kundengasse 3, 1070 Wien")

        click("Foto")
        // The camera request carries an output Uri, and the test writes 2048 bytes into
        // incident_photos under that Uri's last segment, as a camera app would; the result carries
        // no data.
        answer(MediaStore.ACTION_IMAGE_CAPTURE) { camera ->
            val photoUri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(app.cacheDir, "incident_photos/${photoUri.lastPathSegment}").writeBytes(ByteArray(2048) { 7 })
        }
        click("Scan / Bild")
        // The picked image is placed in the same cache directory and returned as a content Uri
        // from the app's FileProvider authority.
        val scan = File(app.cacheDir, "incident_photos/scan.png").apply { writeBytes(ByteArray(512) { 1 }) }
        val scanUri = FileProvider.getUriForFile(app, "com.oblelia.android.fileprovider", scan)
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(scanUri))
        // Two "Entfernen" buttons mean that both attachments are listed.
        awaitUntil { compose.onAllNodesWithContentDescription("Entfernen").fetchSemanticsNodes().size == 2 }

        click("Senden")
        awaitText("Unfallmeldung #1 erfolgreich übermittelt (2 Dateien)")
        val upload = fleet.incidentUploads.single()
        assertEquals("Kundengasse 3, 1070 Wien", upload.fields["locationText"])
        assertEquals("Spiegel beim Einparken abgebrochen", upload.fields["description"])
        // Order and types must match the order of adding: the camera photo as DAMAGE_PHOTO in JPEG
        // and the scan as DOCUMENT_SCAN in PNG; the sizes show that the bytes came from the files
        // written above.
        assertEquals(listOf("DAMAGE_PHOTO", "DOCUMENT_SCAN"), upload.fileTypes)
        assertEquals(listOf("image/jpeg", "image/png"), upload.contentTypes)
        assertEquals(listOf(2048, 512), upload.files.map { it.bytes.size })
    }

    @Test
    fun emptyDescriptionIsRefusedAndNothingSent() {
        launchScreen()
        // Here the form is opened through its content description, not through its button text.
        compose.onNodeWithContentDescription("Unfall melden").performClick()
        click("Senden")
        awaitText("Bitte eine kurze Schadensbeschreibung eingeben.")
        assertTrue(fleet.incidentUploads.isEmpty())
        assertTrue(fleet.requests.none { "incidents" in it })
    }
}
