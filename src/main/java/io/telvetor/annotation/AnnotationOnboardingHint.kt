/*
 * Shows a first-use drawing hint as a dimmed full-screen layer that a tap dismisses. One infinite
 * 2.6-second linear transition drives a progress value t from 0 to 1. On every frame the Canvas
 * derives the fade-in, line, arrowhead and fade-out stages from t, then paints a green arrow with
 * a white pen dot at its growing tip. Three lines from AnnotationScreenStrings sit at the bottom.
 * The caller decides when to show or remove the overlay, and the only state it keeps is the
 * transition.
 */
package io.telvetor.annotation

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Arrow color used by the first-time drawing hint. */
private val HintArrowColor = Color(0xFF22C55E)

/**
 * Full-screen, dismiss-anywhere overlay with an animated cue: a glowing dot
 * traces an arrow across the area, showing that you drag with one finger to draw.
 *
 * The animation is painted on a [Canvas] sized to whatever bounds it is given.
 * Any tap invokes [onDismiss].
 */
@Composable
fun FirstTimeArrowHintOverlay(
    strings: AnnotationScreenStrings,
    onDismiss: () -> Unit,
) {
    // With Restart and LinearEasing, t snaps from 1 back to 0 each cycle; alpha is 0 at both ends,
    // so the jump is never visible.
    val transition = rememberInfiniteTransition(label = "arrow-hint")
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "arrow-hint-progress",
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .pointerInput(Unit) {
                // The gesture detector sits on the dimmed Box itself, so a tap anywhere on the
                // overlay, including over the Canvas and the text, calls onDismiss.
                detectTapGestures(onTap = { onDismiss() })
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Skips frames drawn before layout has given the Canvas a real size.
            if (w <= 0f || h <= 0f) return@Canvas

            // A diagonal swipe: start lower-left, end upper-right, so the arrow
            // "paints" a line across the area (mirroring a drag).
            val start = Offset(w * 0.30f, h * 0.66f)
            // Both points are fractions of the size, so the arrow always spans 40% of the width
            // and 32% of the height; on 1000×2000 px, start is (300, 1320) and end is (700, 680).
            val end = Offset(w * 0.70f, h * 0.34f)

            // Timeline (fractions of the cycle):
            //   0.00–0.12  fade in        0.12–0.70  draw the line
            //   0.66–0.76  draw the head  0.90–1.00  fade out
            val appear = (t / 0.12f).coerceIn(0f, 1f)
            // Maps t from 0.12–0.70 onto 0–1. For example, t = 0.41 gives 0.29 / 0.58 = 0.5, which
            // puts the tip halfway. The head starts at 0.66, so it grows in during the last
            // stretch of the line.
            val draw = ((t - 0.12f) / 0.58f).coerceIn(0f, 1f)
            val headP = ((t - 0.66f) / 0.10f).coerceIn(0f, 1f)
            // Stays 1 until t = 0.90, then falls to 0 at t = 1; at t = 0.95 it is 0.5.
            val fadeOut = 1f - ((t - 0.90f) / 0.10f).coerceIn(0f, 1f)
            val alpha = appear * fadeOut
            // Alpha reaches 0 only at t = 0 or t = 1, where nothing would show.
            if (alpha <= 0f) return@Canvas

            // Until t = 0.12 the tip equals start. The line then has zero length, and only its
            // round cap and the pen dot show while fading in.
            val tip = lerp(start, end, draw)
            val strokeW = 10.dp.toPx()

            // Line being drawn start → tip.
            drawLine(
                color = HintArrowColor.copy(alpha = alpha),
                start = start,
                end = tip,
                strokeWidth = strokeW,
                cap = StrokeCap.Round,
            )

            // Arrowhead, grown from the end point.
            if (headP > 0f) {
                // The angle comes from the full start→end vector, not the tip, so the head always
                // points along the finished shaft. With y pointing down, the example (dx 400, dy
                // −640) gives about −1.01 rad.
                val angle = atan2(end.y - start.y, end.x - start.x)
                val headLen = 34.dp.toPx() * headP
                // Each barb is 0.5 rad off the shaft. Subtracting from end makes the barbs trail
                // back toward start.
                val spread = 0.5f
                val h1 = Offset(
                    end.x - headLen * cos(angle - spread),
                    end.y - headLen * sin(angle - spread),
                )
                val h2 = Offset(
                    end.x - headLen * cos(angle + spread),
                    end.y - headLen * sin(angle + spread),
                )
                drawLine(HintArrowColor.copy(alpha = alpha), end, h1, strokeW, StrokeCap.Round)
                drawLine(HintArrowColor.copy(alpha = alpha), end, h2, strokeW, StrokeCap.Round)
            }

            // Glowing "pen" dot traveling with the line — the thing that moves.
            drawCircle(
                color = Color.White.copy(alpha = 0.22f * alpha),
                radius = 34.dp.toPx(),
                center = tip,
            )
            // Draw order matters: a faint 34 dp halo, then an almost opaque white 18 dp disc over
            // it, then a green 3 dp ring on the disc's edge.
            drawCircle(
                color = Color.White.copy(alpha = 0.92f * alpha),
                radius = 18.dp.toPx(),
                center = tip,
            )
            drawCircle(
                color = HintArrowColor.copy(alpha = alpha),
                radius = 18.dp.toPx(),
                center = tip,
                style = Stroke(width = 3.dp.toPx()),
            )
        }

        // Static text pinned to the bottom of whatever bounds this overlay is given.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .systemBarsPadding()
                .padding(horizontal = 32.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Alpha and type size step down through title, subtitle and dismiss line to rank them.
            Text(
                text = strings.hintTitle,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = strings.hintSubtitle,
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = strings.hintDismiss,
                color = Color.White.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
