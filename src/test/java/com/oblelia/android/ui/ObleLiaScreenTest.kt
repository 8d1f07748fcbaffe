/*
 * The screen as a driver uses it: MainActivity is launched once the stand-ins run, and every step
 * is a click or typed text found through Compose semantics.
 */
package com.oblelia.android.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.oblelia.android.AppTestBase
import com.oblelia.android.MainActivity
import com.oblelia.stubs.FleetStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Launches MainActivity after the base has started the stand-ins (a launching rule would start it
 * first).
 */
@Config(qualifiers = "h2000dp") // tall enough for the whole list; a width qualifier makes dialogs with text fields hang (robolectric#8460)
abstract class ScreenTestBase : AppTestBase() {
    /**
     * An empty rule starts no activity itself; its finders search whatever composition the
     * scenario from launchScreen shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Stays null until launchScreen runs, so the safe call in closeScreen also covers a test that
     * failed before launching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set inside onActivity; reading it or ui before launchScreen throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var activity: MainActivity
    /**
     * A getter, so each read returns the view model's current state; the awaitUntil lambdas depend
     * on that to see changes.
     */
    protected val ui get() = activity.viewModel.ui.value

    @After fun closeScreen() {
        scenario?.close()
    }

    protected fun launchScreen() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        awaitText("Flotte synchronisiert (3 Fahrer, 4 Fahrzeuge)")
    }

    /**
     * Waits until at least one node carries the text. It checks only that the node exists, not
     * that it is visible.
     */
    protected fun awaitText(text: String, substring: Boolean = false) =
        awaitUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNodeWithText needs exactly one match, so a text shown in two nodes fails here; such cases
     * use onAllNodesWithText and an index.
     */
    protected fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * performTextInput appends to what the field already holds, so a prefilled field needs
     * performTextReplacement instead.
     */
    protected fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)
}

@RunWith(AndroidJUnit4::class)
class ObleLiaScreenTest : ScreenTestBase() {

    /**
     * Destination, odometer and reason are filled before the start click; waiting for the finish
     * button means callers always begin from an active trip.
     */
    private fun startBusinessTrip() {
        type("Ziel (Straße & Hausnummer)", "Kundengasse 3, Wien")
        type("Aktueller Kilometerstand", "48300")
        click("Lieferung / Abholung")
        click("Fahrt starten")
        awaitText("Fahrt manuell beenden")
    }

    @Test
    fun fleetLoadsIntoThePickers() {
        launchScreen()
        click("Anna Gruber")
        // The name can appear in more than one node once the picker is open, so the first match is
        // clicked.
        compose.onAllNodesWithText("Markus Huber")[0].performClick()
        awaitUntil { ui.selectedDriverId == 2L }
        compose.onNodeWithText("Muster Haustechnik GmbH").assertExists()
    }

    @Test
    fun settingsSaveServerAndKeyAndReload() {
        launchScreen()
        val keyed = FleetStubServer(fleetKey = "k-42").also { it.start() }
        try {
            // Closing the launch message means the awaitText below can only be met by a new sync
            // message.
            compose.onNodeWithContentDescription("Meldung schließen").performClick()
            compose.onNodeWithContentDescription("Server-Einstellungen").performClick()
            // The field already holds the current URL, and typing into it would append to that
            // URL.
            compose.onNodeWithText("Server-URL").performTextReplacement(keyed.baseUrl)
            type("Fleet API Key (optional)", "k-42")
            click("Speichern")
            awaitText("Flotte synchronisiert", substring = true)
            assertEquals(keyed.baseUrl to "k-42", ui.serverBaseUrl to ui.fleetApiKey)
            assertTrue(keyed.requests.isNotEmpty())
        } finally {
            keyed.stop()
        }
    }

    @Test
    fun destinationSuggestionsCanBePicked() {
        launchScreen()
        type("Ziel (Straße & Hausnummer)", "Musterstraße")
        // Suggestions arrive asynchronously, so the test waits for one before clicking it.
        awaitText("Musterstraße 15, 1010 Wien")
        click("Musterstraße 15, 1010 Wien")
        awaitUntil { ui.selectedDestination?.displayName == "Musterstraße 15, 1010 Wien" }
        compose.onNodeWithText("Ziel (Straße & Hausnummer)").assert(hasText("Musterstraße 15, 1010 Wien"))
        // Picking a suggestion both fills the field and clears the list.
        assertTrue(ui.addressSuggestions.isEmpty())
    }

    @Test
    fun businessTripStartsAndShowsTheActiveCard() {
        launchScreen()
        startBusinessTrip()
        awaitText("Fahrt gestartet · Stillstand-Überwachung (20 Min.) aktiv")
        compose.onNodeWithText("Stillstand 0 von 20 Min.").assertExists()
        // The !! fails the test if no trip is active. Comparing a pair checks both fields in one
        // assertion.
        assertEquals("Kundengasse 3, Wien" to "Lieferung / Abholung", ui.activeTrip!!.run { declaredDestination to rawReason })
    }

    @Test
    fun manualFinishMovesTheTripToTheRecentList() {
        launchScreen()
        startBusinessTrip()
        click("Fahrt manuell beenden")
        // Finishing needs this confirmation; without it the trip stays active.
        click("Ja, beenden")
        awaitText("Fahrt beendet & gespeichert")
        compose.onNodeWithText("Kundengasse 3, Wien").assertExists()
        compose.onNodeWithText("Fahrt starten").assertExists()
    }

    @Test
    fun privateTripIsRecordedAtOnce() {
        launchScreen()
        click("Privat")
        type("Aktueller Kilometerstand", "1000")
        click("Privatfahrt erfassen")
        awaitText("Privatfahrt (Stand 1000 km) erfasst · wartet auf nächsten Stand")
        awaitText("Privatfahrt (Ziel ausgeblendet)")
    }

    @Test
    fun emptyOdometerIsRefused() {
        launchScreen()
        type("Ziel (Straße & Hausnummer)", "Kundengasse 3")
        click("Fahrt starten")
        // A destination alone is not enough, because an empty odometer is refused before any trip
        // starts.
        awaitText("Bitte aktuellen Kilometerstand eingeben.")
    }

    @Test
    fun driverLockHoldsTheDriverAndRefusesAWrongPin() {
        launchScreen()
        click("Mitarbeiter ändern")
        click("Mitarbeiter sperren")
        type("Neue PIN (optional)", "4711")
        click("Speichern")
        awaitText("Mitarbeiter auf diesem Gerät gesperrt")
        compose.onNodeWithText("gesperrt").assertExists()
        compose.onNodeWithText("Anna Gruber").assertIsNotEnabled()
        // The picker is disabled while locked, so the view model is called directly; the selection
        // must stay on driver 1.
        activity.viewModel.selectDriver(2)
        assertEquals(1L, ui.selectedDriverId)
        click("Mitarbeiter ändern")
        // 1234 differs from the PIN 4711 set above, so unlocking must be refused.
        type("Admin-PIN", "1234")
        click("Entsperren")
        awaitText("Falsche PIN")
    }

    @Test
    fun aboutDialogOpensAndCloses() {
        launchScreen()
        compose.onNodeWithContentDescription("Über ObleLia").performClick()
        awaitText("Version 2.1.0")
        click("Schließen")
        // The dialog closes asynchronously, so the test waits for its text to disappear.
        awaitUntil { compose.onAllNodesWithText("Version 2.1.0").fetchSemanticsNodes().isEmpty() }
    }
}
