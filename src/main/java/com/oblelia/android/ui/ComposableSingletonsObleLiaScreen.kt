/*
 * Holds the screen's fixed pieces of Compose UI as stored lambda values in one object: button
 * labels, dialog titles and texts, field labels and placeholders, icons and small rows. None of
 * them reads a parameter or outside state, so each is built once when the object is first touched,
 * and every caller gets the same instance. Recomposition therefore sees an unchanged lambda rather
 * than a fresh one on every pass. Values with a RowScope receiver match row-shaped slots such as a
 * Material3 button's content; the plain ones suit slots like titles, labels, icons and
 * placeholders. Colors come from FahrtenColors, and typography comes from MaterialTheme, which is
 * read each time a lambda composes.
 */
package com.oblelia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblelia.android.ui.components.OdometerBrandLogo
import com.oblelia.android.ui.theme.FahrtenColors

/**
 * Singleton holder; its properties are set once during object initialization and never reassigned,
 * so a caller can't swap a lambda at runtime.
 */
internal object ComposableSingletonsObleLiaScreenKt {
    internal val confirmFinishLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Confirm label "Ja, beenden" ("yes, end"); the RowScope receiver matches the content
            // slot type of a Material3 button.
            Text("Ja, beenden")
        }

    internal val finishDialogCancelLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // The same "Abbrechen" (cancel) text exists in two other values below; they are
            // separate instances, so editing one leaves the others unchanged.
            Text("Abbrechen")
        }

    internal val activeTripIcon: @Composable (() -> Unit) =
        @Composable {
            // A null contentDescription makes accessibility services skip this icon, and the
            // explicit Cobalt tint overrides whatever content color the surrounding container
            // provides.
            Icon(
                imageVector = Icons.Default.Flag,
                contentDescription = null,
                tint = FahrtenColors.Cobalt,
            )
        }

    internal val finishDialogTitle: @Composable (() -> Unit) =
        @Composable {
            Text("Fahrt manuell beenden?", fontWeight = FontWeight.Bold)
        }

    internal val finishDialogText: @Composable (() -> Unit) =
        @Composable {
            // Static wording only: it tells the driver that the GPS position is stored and sent to
            // the server for a destination check, but this lambda sends nothing itself.
            Text("Die aktuelle GPS-Position wird gespeichert und zur Zielprüfung an den Server gesendet.")
        }

    internal val topBarBadge: @Composable (() -> Unit) =
        @Composable {
            // The same two-letter badge text appears again further down with 2 dp vertical padding
            // and Cobalt color; this one uses 1 dp and CyanGlow, so the two badges differ in
            // height and color.
            Text(
                text = "FL",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                color = FahrtenColors.CyanGlow,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

    internal val reportIncidentIcon: @Composable (() -> Unit) =
        @Composable {
            // Unlike the decorative icons here, this one passes a contentDescription ("report
            // accident") positionally, so screen readers announce it. It has no tint, so it takes
            // the content color of whatever hosts it.
            Icon(Icons.Default.ReportProblem, "Unfall melden")
        }

    internal val settingsIcon: @Composable (() -> Unit) =
        @Composable {
            // Announced as "server settings"; untinted like the accident icon above.
            Icon(Icons.Default.Settings, "Server-Einstellungen")
        }

    internal val aboutIcon: @Composable (() -> Unit) =
        @Composable {
            // Announced as "about ObleLia"; untinted.
            Icon(Icons.Default.Info, "Über ObleLia")
        }

    internal val driverLabel: @Composable (() -> Unit) =
        @Composable {
            // Label text "Fahrer" (driver).
            Text("Fahrer")
        }

    internal val driverIcon: @Composable (() -> Unit) =
        @Composable {
            // Decorative person icon in Cobalt, silent to screen readers.
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                tint = FahrtenColors.Cobalt,
            )
        }

    internal val vehicleLabel: @Composable (() -> Unit) =
        @Composable {
            Text("Fahrzeug / Kennzeichen")
        }

    internal val vehicleIcon: @Composable (() -> Unit) =
        @Composable {
            // Decorative car icon, same Cobalt tint and null description as the person icon.
            Icon(
                imageVector = Icons.Default.DirectionsCar,
                contentDescription = null,
                tint = FahrtenColors.Cobalt,
            )
        }

    internal val privateTripNotice: @Composable (() -> Unit) =
        @Composable {
            // spacedBy(10.dp) puts 10 dp only between icon and text, not at the edges; the 12 dp
            // padding surrounds both. Row measures the icon first and gives the text the remaining
            // width, so the long notice wraps instead of overflowing.
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.PrivacyTip,
                    contentDescription = null,
                    tint = Color(0xFF334155),
                )
                Text(
                    text = "Privatfahrt (DSGVO): Kein Ziel erforderlich. Bitte nur aktuellen Kilometerstand erfassen — die Distanz wird automatisch beim nächsten Stand berechnet.",
                    color = FahrtenColors.InkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

    internal val destinationFieldLabel: @Composable (() -> Unit) =
        @Composable {
            Text("Ziel (Straße & Hausnummer)")
        }

    internal val destinationPlaceholder: @Composable (() -> Unit) =
        @Composable {
            // Example address shown as a hint; it's placeholder text, not a default value.
            Text("z. B. Musterstraße 1, Wien")
        }

    internal val destinationIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.Default.Place,
                contentDescription = null,
                tint = FahrtenColors.Cobalt,
            )
        }

    internal val clearDestinationIcon: @Composable (() -> Unit) =
        @Composable {
            // At 18 dp this is smaller than the 24 dp Material3 icon default; announced as
            // "Löschen" (clear).
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Löschen",
                modifier = Modifier.size(18.dp),
            )
        }

    internal val odometerLabel: @Composable (() -> Unit) =
        @Composable {
            Text("Aktueller Kilometerstand")
        }

    internal val odometerUnit: @Composable (() -> Unit) =
        @Composable {
            // Unit text "km", bold and in InkSecondary so it reads as secondary to the entered
            // number.
            Text("km", color = FahrtenColors.InkSecondary, fontWeight = FontWeight.Bold)
        }

    internal val reportIncidentButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.Default.ReportProblem,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            // The 8 dp Spacer is the only gap between icon and label inside this row content.
            Spacer(Modifier.width(8.dp))
            Text("Unfall / Schaden mit Fotos melden", fontWeight = FontWeight.Bold)
        }

    internal val startNavigationButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Icons here use the 24 dp default size, larger than the 18 dp icon in the accident
            // button above.
            Icon(Icons.Default.Navigation, null)
            Spacer(Modifier.width(8.dp))
            // ExtraBold sets the navigation action apart from the neighbouring Bold actions.
            Text("Navigation starten (Maps)", fontWeight = FontWeight.ExtraBold)
        }

    internal val finishTripButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            Icon(Icons.Default.Stop, null)
            Spacer(Modifier.width(8.dp))
            // Label for ending a trip by hand, the same action the confirmation title above asks
            // about.
            Text("Fahrt manuell beenden", fontWeight = FontWeight.Bold)
        }

    internal val aboutCloseLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // "Schließen" (close) label with a RowScope receiver.
            Text("Schließen")
        }

    internal val aboutLogo: @Composable (() -> Unit) =
        @Composable {
            // Large 64 dp logo; a 44 dp variant appears further down.
            OdometerBrandLogo(size = 64.dp)
        }

    internal val aboutBadge: @Composable (() -> Unit) =
        @Composable {
            Text(
                text = "FL",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = FahrtenColors.Cobalt,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

    internal val websiteRow: @Composable (() -> Unit) =
        @Composable {
            // Arrangement.Center keeps icon and text centred when the row is given more width than
            // its children need.
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Language,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = FahrtenColors.Cobalt,
                )
                Spacer(Modifier.width(8.dp))
                // Shows a fixed web address in Cobalt bold as plain Text; nothing in this lambda
                // makes it clickable.
                Text(
                    text = "developer.example",
                    color = FahrtenColors.Cobalt,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

    internal val laterLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // "Später" (later) label.
            Text("Später")
        }

    internal val updateDialogIcon: @Composable (() -> Unit) =
        @Composable {
            // 34 dp update icon, the largest icon in this object.
            Icon(
                imageVector = Icons.Default.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = FahrtenColors.Cobalt,
            )
        }

    internal val saveLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // "Speichern" (save) label.
            Text("Speichern")
        }

    internal val settingsCancelLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("Abbrechen")
        }

    internal val topBarLogo: @Composable (() -> Unit) =
        @Composable {
            // Smaller 44 dp logo.
            OdometerBrandLogo(size = 44.dp)
        }

    internal val settingsDialogTitle: @Composable (() -> Unit) =
        @Composable {
            Text("Geräte- & Server-Einstellungen", fontWeight = FontWeight.Bold)
        }

    internal val serverUrlLabel: @Composable (() -> Unit) =
        @Composable {
            Text("Server-URL")
        }

    internal val serverUrlPlaceholder: @Composable (() -> Unit) =
        @Composable {
            // Sample server address used as a hint; like other placeholders it is not stored as a
            // value.
            Text("https://developer.example/oblelia")
        }

    internal val fleetApiKeyLabel: @Composable (() -> Unit) =
        @Composable {
            // The "(optional)" mark is only label text; whether an empty key is accepted is
            // decided elsewhere.
            Text("Fleet API Key (optional)")
        }

    internal val adminPinLabel: @Composable (() -> Unit) =
        @Composable {
            // Label "Admin-PIN"; this lambda draws text only and does no masking.
            Text("Admin-PIN")
        }

    internal val unlockLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // "Entsperren" (unlock) label.
            Text("Entsperren")
        }

    internal val assignmentDialogTitle: @Composable (() -> Unit) =
        @Composable {
            // Label "Fester Mitarbeiter" (permanent employee).
            Text("Fester Mitarbeiter")
        }

    internal val driverLockCancelLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Third separate "Abbrechen" instance.
            Text("Abbrechen")
        }

    internal val incidentDialogIcon: @Composable (() -> Unit) =
        @Composable {
            // 32 dp warning icon tinted RedInk rather than Cobalt, marking the accident context.
            Icon(
                imageVector = Icons.Default.ReportProblem,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = FahrtenColors.RedInk,
            )
        }

    internal val incidentDialogTitle: @Composable (() -> Unit) =
        @Composable {
            // Title "Unfall / Schaden melden" (report accident or damage), ExtraBold.
            Text("Unfall / Schaden melden", fontWeight = FontWeight.ExtraBold)
        }

    internal val incidentVehicleLabel: @Composable (() -> Unit) =
        @Composable {
            // Duplicate of the vehicle label above as a distinct instance.
            Text("Fahrzeug / Kennzeichen")
        }

    internal val incidentPlaceLabel: @Composable (() -> Unit) =
        @Composable {
            // Label "Unfallort / Adresse" (accident location or address).
            Text("Unfallort / Adresse")
        }

    internal val incidentPlacePlaceholder: @Composable (() -> Unit) =
        @Composable {
            // Hint text telling the user to tap the pin for a GPS address; the tap itself isn't
            // handled here.
            Text("Tippe auf 📍 für GPS-Adresse")
        }

    internal val incidentDescriptionLabel: @Composable (() -> Unit) =
        @Composable {
            // The asterisk marks the field as required in text only; nothing here enforces it.
            Text("Beschreibung des Unfalls / Schadens *")
        }

    internal val takePhotoButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Compact 16 dp icon with a 4 dp gap and 12 sp text, smaller than the 18 dp and 8 dp
            // used in the larger action rows.
            Icon(
                imageVector = Icons.Default.PhotoCamera,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text("Foto", fontSize = 12.sp)
        }

    internal val pickImageButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Same compact layout as the photo button, with an upload icon.
            Icon(
                imageVector = Icons.Default.UploadFile,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text("Scan / Bild", fontSize = 12.sp)
        }

    internal val removeAttachmentIcon: @Composable (() -> Unit) =
        @Composable {
            // At 14 dp this is the smallest icon here; announced as "Entfernen" (remove).
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Entfernen",
                modifier = Modifier.size(14.dp),
            )
        }
}
