/*
 * Produces a PNG of an encoded image with annotations burned in, or null when the bytes don't
 * decode. The picture is copied onto a raster surface of the same size. Each annotation is then
 * drawn in list order, so later ones paint over earlier ones. Arrows and rectangles are drawn as
 * lines, blur regions are repainted from the source image, and text labels are skipped.
 * Coordinates are taken as image pixels.
 */
package io.telvetor.annotation

import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

internal fun renderAnnotations(
    imageBytes: ByteArray,
    annotations: List<Annotation>,
): ByteArray? {
    // Returns null when the bytes cannot be decoded as an image; Skia throws for them.
    val image = runCatching { Image.makeFromEncoded(imageBytes) }.getOrNull() ?: return null
    val bw = image.width.toFloat()
    val bh = image.height.toFloat()

    val surface = Surface.makeRasterN32Premul(image.width, image.height)
    val canvas: Canvas = surface.canvas
    canvas.drawImage(image, 0f, 0f)

    // Sizes follow the longer side: a 2000×1000 image gives a 22 px stroke and a 114 px head
    // length.
    val ref = maxOf(bw, bh)
    val strokeW = ref * 0.011f
    val arrowHeadLength = ref * 0.057f
    val arrowHeadAngle = Math.toRadians(28.0)

    val strokePaint = Paint().apply {
        color = 0xFFFF0000.toInt()
        mode = PaintMode.STROKE
        strokeWidth = strokeW
        isAntiAlias = true
    }
    val fillPaint = Paint().apply {
        color = 0xFFFF0000.toInt()
        mode = PaintMode.FILL
        isAntiAlias = true
    }

    for (ann in annotations) {
        when (ann) {
            is Annotation.Arrow -> {
                // Colour 0 counts as unset and falls back to red. Both shared paints are set back
                // to red after the head, so rectangles are always stroked in red.
                val arrowColor = if (ann.colorArgb != 0) ann.colorArgb else 0xFFFF0000.toInt()
                strokePaint.color = arrowColor
                fillPaint.color = arrowColor

                val fx = ann.fromX; val fy = ann.fromY
                val tx = ann.toX;   val ty = ann.toY

                // Shaft
                canvas.drawLine(fx, fy, tx, ty, strokePaint)

                // Triangle head at (tx, ty)
                val angle = atan2((ty - fy).toDouble(), (tx - fx).toDouble())
                val lx = tx - arrowHeadLength * cos(angle - arrowHeadAngle).toFloat()
                val ly = ty - arrowHeadLength * sin(angle - arrowHeadAngle).toFloat()
                val rx = tx - arrowHeadLength * cos(angle + arrowHeadAngle).toFloat()
                val ry = ty - arrowHeadLength * sin(angle + arrowHeadAngle).toFloat()
                // The tip and the two barb points form a closed triangle, which is then filled.
                val headPath = Path.makeFromSVGString("M$tx $ty L$lx $ly L$rx $ry Z")
                canvas.drawPath(headPath, fillPaint)

                strokePaint.color = 0xFFFF0000.toInt()
                fillPaint.color = 0xFFFF0000.toInt()
            }

            is Annotation.Rect -> {
                val l = ann.x; val t = ann.y
                val r = ann.x + ann.width; val b = ann.y + ann.height
                canvas.drawRect(Rect.makeLTRB(l, t, r, b), strokePaint)
            }

            is Annotation.Blur -> {
                val l = ann.x; val t = ann.y
                val r = ann.x + ann.width; val b = ann.y + ann.height
                // save and restore keep the clip to this region only, so it is lifted before the
                // next annotation is drawn.
                canvas.save()
                canvas.clipRect(Rect.makeLTRB(l, t, r, b))
                // CLAMP tiling repeats edge pixels, so the blur does not fade toward transparent
                // at the image border.
                val blurFilter = ImageFilter.makeBlur(25f, 25f, FilterTileMode.CLAMP)
                val blurPaint = Paint().apply { imageFilter = blurFilter }
                // The blur samples the original image rather than the canvas, so strokes drawn
                // earlier inside the region are replaced by blurred source pixels.
                canvas.drawImage(image, 0f, 0f, blurPaint)
                canvas.restore()
            }

            is Annotation.TextLabel -> {
                // Text labels are not drawn into the exported image
            }
        }
    }

    val snapshot = surface.makeImageSnapshot()
    // encodeToData may return null, and then the result is null. The snapshot, surface and image
    // are closed in either case.
    val resultBytes = snapshot.encodeToData(EncodedImageFormat.PNG)?.bytes
    snapshot.close()
    surface.close()
    image.close()
    return resultBytes
}
