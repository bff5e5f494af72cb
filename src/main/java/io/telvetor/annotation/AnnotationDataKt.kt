/*
 * Converts annotations between pixel-space Annotation shapes and normalized AnnotationData, and
 * draws stored annotations onto an image. toAnnotationData divides pixel coordinates by the image
 * size, and toAnnotation multiplies them back by the target canvas size. exportBakedImage uses
 * toAnnotation with the image's own pixel size, so shapes land at image resolution. Colors
 * round-trip as "#RRGGBB" strings, with ARGB 0 meaning no color.
 */
@file:JvmName("AnnotationDataKt")

package io.telvetor.annotation

// Convert Int color to hex string
private fun Int.toHexColor(): String {
    // Alpha bits are dropped, so 0xFF112233 gives r=0x11, g=0x22, b=0x33 and the string "#112233".
    val r = (this shr 16) and 0xFF
    val g = (this shr 8) and 0xFF
    val b = this and 0xFF
    return "#${r.hexByte()}${g.hexByte()}${b.hexByte()}"
}

/**
 * Pads single-digit values so every channel takes two characters, e.g. 10 becomes "A" and then
 * "0A".
 */
private fun Int.hexByte(): String = toString(16).uppercase().let { if (it.length == 1) "0$it" else it }

// Normalize a pixel coordinate to 0.0..1.0
private fun Float.normalizedBy(dimension: Float): Float = if (dimension <= 0f || !dimension.isFinite()) 0f else (this / dimension).takeIf { it.isFinite() } ?: 0f

// Convert hex string to Int color
private fun String.toArgbColor(): Int {
    // Needs at least six hex digits after an optional "#", else substring or toInt throws; alpha
    // is always forced to 0xFF, so "#112233" becomes 0xFF112233.
    val hex = removePrefix("#")
    val r = hex.substring(0, 2).toInt(16)
    val g = hex.substring(2, 4).toInt(16)
    val b = hex.substring(4, 6).toInt(16)
    return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}

/**
 * Rect and Blur store their top-left and bottom-right corners, and TextLabel stores its point
 * twice. Only Arrow keeps a color, and ARGB 0 maps to null. On a 200-wide image, x=50 and
 * width=100 give fromX 0.25 and toX 0.75.
 */
fun Annotation.toAnnotationData(imageWidth: Float, imageHeight: Float, id: String): AnnotationData =
    when (this) {
        is Annotation.Arrow -> AnnotationData(
            id = id,
            type = AnnotationDataType.ARROW,
            color = colorArgb.takeIf { it != 0 }?.toHexColor(),
            geometry = NormalizedGeometry(
                fromX = fromX.normalizedBy(imageWidth),
                fromY = fromY.normalizedBy(imageHeight),
                toX = toX.normalizedBy(imageWidth),
                toY = toY.normalizedBy(imageHeight)
            ),
            label = label
        )
        is Annotation.Rect -> AnnotationData(
            id = id,
            type = AnnotationDataType.RECT,
            geometry = NormalizedGeometry(
                fromX = x.normalizedBy(imageWidth),
                fromY = y.normalizedBy(imageHeight),
                toX = (x + width).normalizedBy(imageWidth),
                toY = (y + height).normalizedBy(imageHeight)
            ),
            label = label
        )
        is Annotation.Blur -> AnnotationData(
            id = id,
            type = AnnotationDataType.BLUR,
            geometry = NormalizedGeometry(
                fromX = x.normalizedBy(imageWidth),
                fromY = y.normalizedBy(imageHeight),
                toX = (x + width).normalizedBy(imageWidth),
                toY = (y + height).normalizedBy(imageHeight)
            )
        )
        is Annotation.TextLabel -> AnnotationData(
            id = id,
            type = AnnotationDataType.TEXT,
            geometry = NormalizedGeometry(
                fromX = x.normalizedBy(imageWidth),
                fromY = y.normalizedBy(imageHeight),
                toX = x.normalizedBy(imageWidth),
                toY = y.normalizedBy(imageHeight)
            ),
            text = this.text
        )
    }

/**
 * Sizes come back as the corner difference times the canvas size: 0.25..0.75 on a 400-wide canvas
 * gives x=100 and width=200. A missing color becomes 0 and missing text becomes "".
 */
fun AnnotationData.toAnnotation(canvasWidth: Float, canvasHeight: Float): Annotation = when (type) {
    AnnotationDataType.ARROW -> Annotation.Arrow(
        fromX = geometry.fromX * canvasWidth,
        fromY = geometry.fromY * canvasHeight,
        toX = geometry.toX * canvasWidth,
        toY = geometry.toY * canvasHeight,
        label = label,
        colorArgb = color?.toArgbColor() ?: 0
    )
    AnnotationDataType.RECT -> Annotation.Rect(
        x = geometry.fromX * canvasWidth,
        y = geometry.fromY * canvasHeight,
        width = (geometry.toX - geometry.fromX) * canvasWidth,
        height = (geometry.toY - geometry.fromY) * canvasHeight,
        label = label
    )
    AnnotationDataType.BLUR -> Annotation.Blur(
        x = geometry.fromX * canvasWidth,
        y = geometry.fromY * canvasHeight,
        width = (geometry.toX - geometry.fromX) * canvasWidth,
        height = (geometry.toY - geometry.fromY) * canvasHeight
    )
    AnnotationDataType.TEXT -> Annotation.TextLabel(
        x = geometry.fromX * canvasWidth,
        y = geometry.fromY * canvasHeight,
        text = text ?: ""
    )
}

/**
 * Exports the annotations baked on top of the snapshot image.
 */
fun exportBakedImage(originalBytes: ByteArray, annotations: List<AnnotationData>, imageWidth: Int, imageHeight: Int): ByteArray? {
    // Denormalize
    val drawables = annotations.map { data ->
        data.toAnnotation(imageWidth.toFloat(), imageHeight.toFloat())
    }
    // The renderer's result, including null, is returned unchanged.
    return renderAnnotations(originalBytes, drawables)
}
