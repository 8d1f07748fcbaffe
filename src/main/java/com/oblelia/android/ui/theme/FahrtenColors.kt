/*
 * The app's brand colours, shared by the screen and the logo.
 */
package com.oblelia.android.ui.theme

import androidx.compose.ui.graphics.Color

object FahrtenColors {
    val Cobalt = Color(0xFF1D4ED8)
    val CyanGlow = Color(0xFF22D3EE)
    val NavyDeep = Color(0xFF0B1A36)
    val AmberNeedle = Color(0xFFF59E0B)
    val EmeraldOk = Color(0xFF10B981)
    val InkSecondary = Color(0xFF475569)
    val RedInk = Color(0xFFB91C1C)
    /** Text and icons on the NavyDeep top bar. */
    val OnNavy = Color(0xFFF8FAFC)
}
