package io.telvetor.annotation

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.sqrt

/**
 * Maps between image pixels and canvas pixels for an image shown with ContentScale.Fit, centred:
 * one scale for both axes plus the centring offsets.
 */
class ImageMapping(
    val fitScale: Float,
    private val offsetX: Float,
    private val offsetY: Float,
) {
    fun imageToCanvasX(x: Float): Float = x * fitScale + offsetX
    fun imageToCanvasY(y: Float): Float = y * fitScale + offsetY
    fun canvasToImageX(x: Float): Float = (x - offsetX) / fitScale
    fun canvasToImageY(y: Float): Float = (y - offsetY) / fitScale
}

/** Null when the image or the canvas is empty. */
fun computeImageMapping(imageWidth: Int, imageHeight: Int, canvasSize: Size): ImageMapping? {
    if (imageWidth <= 0 || imageHeight <= 0 || canvasSize.width <= 0f || canvasSize.height <= 0f) return null
    val fitScale = minOf(canvasSize.width / imageWidth, canvasSize.height / imageHeight)
    return ImageMapping(
        fitScale = fitScale,
        offsetX = (canvasSize.width - imageWidth * fitScale) / 2f,
        offsetY = (canvasSize.height - imageHeight * fitScale) / 2f,
    )
}

/** Distance from [point] to the segment from [a] to [b]. */
fun pointToSegmentDistance(point: Offset, a: Offset, b: Offset): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    val lengthSquared = dx * dx + dy * dy
    val t = if (lengthSquared == 0f) 0f else (((point.x - a.x) * dx + (point.y - a.y) * dy) / lengthSquared).coerceIn(0f, 1f)
    val px = a.x + t * dx - point.x
    val py = a.y + t * dy - point.y
    return sqrt(px * px + py * py)
}
