/*
 * The app's start on this machine, not part of the app. Robolectric is the Android host here, so
 * this launcher plays the host's part and no more: it starts the fleet and Photon stand-ins, runs
 * WorkManager's initializer (Android starts it through the manifest's InitializationProvider,
 * which Robolectric does not), points the app's server setting at the fleet stand-in (as a user
 * would in the settings dialog), launches MainActivity, waits until the fleet has loaded, prints
 * the texts the screen shows and writes a screenshot to target/app-start.png. Run it with
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.oblelia.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManagerInitializer
import com.oblelia.android.MainActivity
import com.oblelia.android.data.local.AppPreferences
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    private val texts = SemanticsMatcher("has text") {
        SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
    }

    @Test
    fun start() {
        val fleet = FleetStubServer(offerSeedReleases = true).apply { start() }
        val photon = PhotonStubServer().apply { start() }
        System.setProperty("oblelia.photon.url", photon.baseUrl)
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerInitializer().create(app)
        AppPreferences(app).serverBaseUrl = fleet.baseUrl
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val end = System.currentTimeMillis() + 20_000
                while (System.currentTimeMillis() < end && screenTexts().none { it.startsWith("Flotte synchronisiert") }) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                    Thread.sleep(20)
                }
                println("== Screen texts")
                screenTexts().forEach(::println)
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val png = File("target/app-start.png")
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("== Screenshot: ${png.absolutePath}")
                }
            }
        } finally {
            fleet.stop()
            photon.stop()
        }
    }

    private fun screenTexts(): List<String> =
        compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                if (SemanticsProperties.EditableText in node.config) listOf(node.config[SemanticsProperties.EditableText].text)
                else node.config[SemanticsProperties.Text].map { it.text }
            }
}
