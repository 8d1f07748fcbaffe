/*
 * Draws an animated gauge logo on a Compose Canvas: a dial with a coloured arc, tick marks and a
 * needle, above a small plate holding two stroked glyphs. The needle angle comes from an infinite
 * transition picked by isActiveTrip and isMoving. The Canvas reads that angle, so every animation
 * frame redraws the whole logo. All geometry scales from the canvas width w, except the plate's
 * height and vertical placement, which use h.
 */
package com.oblelia.android.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.oblelia.android.ui.theme.FahrtenColors

/**
 * Animated odometer logo for ObleLia (needle + counter).
 *
 * @param isActiveTrip Trigger animation when a trip is active.
 * @param isMoving Wider, faster needle sweep while moving.
 */
@Composable
fun OdometerBrandLogo(
    modifier: Modifier = Modifier,
    size: Dp = 52.dp,
    isActiveTrip: Boolean = false,
    isMoving: Boolean = false,
) {
    // Only the two active-trip branches share this transition; the inactive branch creates its
    // own.
    val infinite = rememberInfiniteTransition(label = "odometerNeedle")
    // Angles are in degrees in canvas terms: 0 points right, and positive runs clockwise because y
    // grows downward. Which animateFloat runs depends on the flags, so toggling them swaps
    // animations and the needle starts again from the new range's initialValue.
    val needleDegrees by if (isActiveTrip) {
        if (isMoving) {
            // The needle swings between -35 (up-right) and 18 (just below horizontal right),
            // taking 1.6 s each way. Reverse makes it swing back instead of jumping to the start.
            infinite.animateFloat(
                initialValue = -35f,
                targetValue = 18f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1600, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "movingNeedle",
            )
        } else {
            // The needle makes a 10 degree wobble between -115 and -105, just left of straight up
            // (-90), taking 2.2 s each way.
            infinite.animateFloat(
                initialValue = -115f,
                targetValue = -105f,
                animationSpec = infiniteRepeatable(
                    animation = tween(2200, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "idleNeedle",
            )
        }
    } else {
        // Initial and target are both -42, so the value never changes; this keeps needleDegrees
        // the same State type in every branch.
        rememberInfiniteTransition(label = "rest").animateFloat(
            initialValue = -42f,
            targetValue = -42f,
            animationSpec = infiniteRepeatable(
                animation = tween(1000),
            ),
            label = "staticNeedle",
        )
    }

    // Inside the draw block, this.size is the drawing size in pixels, not the Dp parameter it
    // shadows.
    Canvas(modifier = modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val cx = w / 2f
        val cy = h / 2f
        // For example, at w = 100 px the radius is 46, which leaves 4 px per side for the ring's
        // 3.2 px stroke; that stroke is centred on the radius.
        val outer = w * 0.46f

        drawCircle(
            brush = Brush.linearGradient(
                colors = listOf(FahrtenColors.NavyDeep, Color(0xFF172B54)),
                start = Offset(0f, 0f),
                end = Offset(w, h),
            ),
            radius = outer,
            center = Offset(cx, cy),
        )
        drawCircle(
            color = FahrtenColors.CyanGlow.copy(alpha = 0.7f),
            radius = outer,
            center = Offset(cx, cy),
            style = Stroke(width = w * 0.032f),
        )

        // All three arcs share these bounds, an oval 0.74w across, so their centre line sits about
        // 0.37w from the centre.
        val arcInset = w * 0.13f
        // This grey track starts at 145 (lower left) and sweeps clockwise to 395, which is 35
        // (lower right), leaving a gap at the bottom.
        drawArc(
            color = Color(0xFF334155),
            startAngle = 145f,
            sweepAngle = 250f,
            useCenter = false,
            topLeft = Offset(arcInset, arcInset),
            size = Size(w - arcInset * 2, h - arcInset * 2),
            style = Stroke(width = w * 0.068f, cap = StrokeCap.Round),
        )
        // The sweep gradient starts at 0 degrees (right) and runs clockwise. The coloured arc
        // covers 145 to 330 and is drawn over the grey track.
        drawArc(
            brush = Brush.sweepGradient(
                colors = listOf(
                    FahrtenColors.Cobalt,
                    FahrtenColors.CyanGlow,
                    FahrtenColors.EmeraldOk,
                ),
                center = Offset(cx, cy),
            ),
            startAngle = 145f,
            sweepAngle = 185f,
            useCenter = false,
            topLeft = Offset(arcInset, arcInset),
            size = Size(w - arcInset * 2, h - arcInset * 2),
            style = Stroke(width = w * 0.068f, cap = StrokeCap.Round),
        )
        // The amber segment runs from 340 to 35, so grey track shows in the 10 degree gap after
        // the coloured arc.
        drawArc(
            color = FahrtenColors.AmberNeedle,
            startAngle = 340f,
            sweepAngle = 55f,
            useCenter = false,
            topLeft = Offset(arcInset, arcInset),
            size = Size(w - arcInset * 2, h - arcInset * 2),
            style = Stroke(width = w * 0.068f, cap = StrokeCap.Round),
        )

        // The ticks run from 155 to 385 and stay inside the 145 to 395 track; 385 works because
        // cos and sin are periodic.
        val tickAngles = listOf(155f, 195f, 235f, 270f, 305f, 345f, 385f)
        tickAngles.forEach { deg ->
            val rad = Math.toRadians(deg.toDouble())
            // The ticks span 0.68 to 0.80 of outer, about 0.31w to 0.37w, so they end at the arcs'
            // centre line.
            val inner = outer * 0.68f
            val outerTick = outer * 0.80f
            drawLine(
                color = Color(0xFFE2E8F0).copy(alpha = 0.85f),
                start = Offset(
                    cx + (inner * kotlin.math.cos(rad)).toFloat(),
                    cy + (inner * kotlin.math.sin(rad)).toFloat(),
                ),
                end = Offset(
                    cx + (outerTick * kotlin.math.cos(rad)).toFloat(),
                    cy + (outerTick * kotlin.math.sin(rad)).toFloat(),
                ),
                strokeWidth = w * 0.024f,
                cap = StrokeCap.Round,
            )
        }

        // The needle uses the same convention; for example, -42 gives cos 0.743 and sin -0.669, so
        // the tip points up and right.
        val rad = Math.toRadians(needleDegrees.toDouble())
        // At about 0.285w the needle stays short of the ticks' inner end (0.31w).
        val needleLen = outer * 0.62f
        drawLine(
            color = FahrtenColors.AmberNeedle,
            start = Offset(cx, cy),
            end = Offset(
                cx + (needleLen * kotlin.math.cos(rad)).toFloat(),
                cy + (needleLen * kotlin.math.sin(rad)).toFloat(),
            ),
            strokeWidth = w * 0.052f,
            cap = StrokeCap.Round,
        )
        // The hub is drawn after the needle so it covers the needle's base.
        drawCircle(
            color = Color.White,
            radius = w * 0.068f,
            center = Offset(cx, cy),
        )
        drawCircle(
            color = FahrtenColors.Cobalt,
            radius = w * 0.034f,
            center = Offset(cx, cy),
        )

        // The plate's bottom is at cy + 0.355h. On a square canvas that is inside the disc edge at
        // cy + 0.46w.
        val plateW = w * 0.48f
        val plateH = h * 0.22f
        val plateLeft = cx - plateW / 2f
        val plateTop = cy + h * 0.135f
        drawRoundRect(
            color = Color(0xFF1E293B),
            topLeft = Offset(plateLeft, plateTop),
            size = Size(plateW, plateH),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.055f, w * 0.055f),
        )
        drawRoundRect(
            color = FahrtenColors.CyanGlow.copy(alpha = 0.85f),
            topLeft = Offset(plateLeft, plateTop),
            size = Size(plateW, plateH),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.055f, w * 0.055f),
            style = Stroke(width = w * 0.018f),
        )

        // The first glyph rises at 0.18 plate width from 0.78 to 0.24 of plate height, then runs
        // right to 0.42. The second moveTo starts a separate bar at mid-height that ends at 0.38.
        val letterFPath = Path().apply {
            val sx = plateLeft + plateW * 0.18f
            val sy = plateTop + plateH * 0.78f
            moveTo(sx, sy)
            lineTo(sx, plateTop + plateH * 0.24f)
            lineTo(plateLeft + plateW * 0.42f, plateTop + plateH * 0.24f)
            moveTo(plateLeft + plateW * 0.18f, plateTop + plateH * 0.52f)
            lineTo(plateLeft + plateW * 0.42f - plateW * 0.04f, plateTop + plateH * 0.52f)
        }
        drawPath(
            path = letterFPath,
            color = Color.White,
            style = Stroke(width = w * 0.036f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // Horizontally at cx, which is half the plate width, so the dot sits between the two
        // glyphs at 0.73 plate height.
        drawCircle(
            color = FahrtenColors.CyanGlow,
            radius = w * 0.018f,
            center = Offset(cx, plateTop + plateH * 0.78f - plateH * 0.05f),
        )

        // The second glyph is an L: down from 0.24 to 0.78 of plate height, then right to 0.83 of
        // plate width.
        val letterLPath = Path().apply {
            val ox = plateLeft + plateW * 0.6f
            moveTo(ox, plateTop + plateH * 0.24f)
            lineTo(ox, plateTop + plateH * 0.78f)
            lineTo(plateLeft + plateW * 0.83f, plateTop + plateH * 0.78f)
        }
        drawPath(
            path = letterLPath,
            color = FahrtenColors.CyanGlow,
            style = Stroke(width = w * 0.036f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
