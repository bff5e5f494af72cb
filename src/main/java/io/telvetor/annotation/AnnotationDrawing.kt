/*
 * Draws one annotation (an arrow, outlined rectangle, grey blur box or text label) onto a Compose
 * canvas and holds the drawing constants and label style it uses. Every point is first converted
 * from image space to canvas space through the ImageMapping, so the shape follows however the
 * image is placed on screen. Colours come from the palette list above, picked by the caller and
 * passed in as color.
 */
package io.telvetor.annotation

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.sp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Cycle of stroke/label colours for annotations. */
@OptIn(io.telvetor.annotation.ExperimentalTelvetorAnnotation::class)
internal val AnnotationUiColors: List<Color> = AnnotationColorPalette.map { Color(it) }

/** Minimum drag distance in pixels. */
internal const val MIN_DRAG_DISTANCE = 20f

/** Default stroke width for annotations. */
internal const val STROKE_WIDTH = 4f

/** Distance threshold (px) for tapping an arrow. */
internal const val ARROW_TAP_THRESHOLD = 40f

/** Length (px) of each side of an arrowhead. */
internal const val ARROW_HEAD_LENGTH = 24f

/** Half-angle (~28°) of an arrowhead away from the shaft, in radians. */
internal val ARROW_HEAD_ANGLE = 0.4908738521234052

/**
 * Shared by the measure call and the background box, so the box always matches the drawn text
 * size.
 */
internal val textLabelStyle = TextStyle(color = Color.White, fontSize = 18.sp)

/**
 * Renders an [Annotation] onto a [DrawScope], mapping image-space coordinates to
 * canvas-space via [mapping]. Nothing is drawn when [mapping] is null.
 *
 * Semi-transparent blur fills use Compose's native [drawRect]. Text labels render a
 * measured translucent background, then the text just above the label position.
 */
@OptIn(io.telvetor.annotation.ExperimentalTelvetorAnnotation::class)
internal fun DrawScope.drawAnnotationMapped(
    annotation: Annotation,
    color: Color,
    textMeasurer: TextMeasurer,
    mapping: ImageMapping?,
    strokeWidth: Float = STROKE_WIDTH,
    textLabelBgColor: Color = Color(0xCC000000),
) {
    // A null mapping means there is no image placement to draw against, so the function exits
    // before drawing anything.
    val m = mapping ?: return
    when (annotation) {
        is Annotation.Arrow -> {
            val f = Offset(m.imageToCanvasX(annotation.fromX), m.imageToCanvasY(annotation.fromY))
            val t = Offset(m.imageToCanvasX(annotation.toX), m.imageToCanvasY(annotation.toY))
            drawLine(color = color, start = f, end = t, strokeWidth = strokeWidth)
            // atan2 gives the shaft direction from the tail to the tip in canvas coordinates,
            // where y grows downward.
            val angle = atan2((t.y - f.y).toDouble(), (t.x - f.x).toDouble())
            // Each barb point lies ARROW_HEAD_LENGTH back from the tip, with the shaft angle
            // turned by minus and plus ARROW_HEAD_ANGLE. For a shaft pointing right (angle 0), the
            // two points share an x and are mirrored above and below the shaft.
            val left = Path().apply {
                moveTo(t.x, t.y)
                lineTo(
                    t.x - ARROW_HEAD_LENGTH * cos(angle - ARROW_HEAD_ANGLE).toFloat(),
                    t.y - ARROW_HEAD_LENGTH * sin(angle - ARROW_HEAD_ANGLE).toFloat(),
                )
                lineTo(
                    t.x - ARROW_HEAD_LENGTH * cos(angle + ARROW_HEAD_ANGLE).toFloat(),
                    t.y - ARROW_HEAD_LENGTH * sin(angle + ARROW_HEAD_ANGLE).toFloat(),
                )
                close()
            }
            // With no style argument, the closed triangle is filled rather than stroked.
            drawPath(left, color)
        }
        is Annotation.Rect -> {
            val tl = Offset(m.imageToCanvasX(annotation.x), m.imageToCanvasY(annotation.y))
            // The size is taken from the two mapped corners, so any scaling in the mapping also
            // applies to the width and height.
            val br = Offset(
                m.imageToCanvasX(annotation.x + annotation.width),
                m.imageToCanvasY(annotation.y + annotation.height),
            )
            drawRect(
                color = color,
                topLeft = tl,
                size = Size(br.x - tl.x, br.y - tl.y),
                style = Stroke(width = strokeWidth),
            )
        }
        is Annotation.Blur -> {
            val tl = Offset(m.imageToCanvasX(annotation.x), m.imageToCanvasY(annotation.y))
            val br = Offset(
                m.imageToCanvasX(annotation.x + annotation.width),
                m.imageToCanvasY(annotation.y + annotation.height),
            )
            // The fill is a fixed half-transparent grey and ignores the color parameter.
            drawRect(
                color = Color.Gray.copy(alpha = 0.5f),
                topLeft = tl,
                size = Size(br.x - tl.x, br.y - tl.y),
            )
        }
        is Annotation.TextLabel -> {
            // pos marks the bottom-left of the text, and the text is drawn upward from it.
            val pos = Offset(m.imageToCanvasX(annotation.x), m.imageToCanvasY(annotation.y))
            val layout = textMeasurer.measure(annotation.text, textLabelStyle)
            val pad = 8f
            // The box extends pad beyond the text on every side. For example, 100×24 text at
            // (50,200) gives a box with top-left (42,168) and size 116×40.
            drawRoundRect(
                color = textLabelBgColor,
                topLeft = Offset(pos.x - pad, pos.y - layout.size.height - pad),
                size = Size(layout.size.width + pad * 2, layout.size.height + pad * 2),
                cornerRadius = CornerRadius(pad),
            )
            // This places the text's top-left one text height above pos, inside the box. In the
            // example it lands at (50,176).
            drawText(
                layout,
                topLeft = Offset(pos.x, pos.y - layout.size.height),
            )
        }
    }
}
