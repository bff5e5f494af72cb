package io.telvetor.annotation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextMeasurer
import kotlin.math.abs

@Composable
private fun EnterTextPlaceholder(s: AnnotationScreenStrings) {
    Text(text = s.enterTextPlaceholder)
}

/* ────────────────────────────────── Colors ───────────────────────────── */

private fun selectColor(color: Color, selectedColor: MutableState<Color>) {
    selectedColor.value = color
}

/* ────────────────────────────────── Helpers ──────────────────────────── */

private fun updateCanvasSize(canvasSize: MutableState<Size>, coords: LayoutCoordinates) {
    canvasSize.value = Size(coords.size.width.toFloat(), coords.size.height.toFloat())
}

private fun applyViewTransform(
    viewScale: MutableState<Float>,
    viewOffset: MutableState<Offset>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.scaleX = viewScale.value
    graphicsLayer.scaleY = viewScale.value
    graphicsLayer.translationX = viewOffset.value.x
    graphicsLayer.translationY = viewOffset.value.y
}

private fun DrawScope.drawAnnotations(
    imageBitmap: ImageBitmap,
    annotations: SnapshotStateList<Annotation>,
    textMeasurer: TextMeasurer,
    canvasSize: MutableState<Size>,
    themeColors: AnnotationColorScheme,
    selectedColor: MutableState<Color>,
    selectedAnnotationIndex: MutableState<Int>,
    dragStart: MutableState<Offset?>,
    dragEnd: MutableState<Offset?>,
    currentTool: MutableState<AnnotationTool>,
) {
    val mapping = computeImageMapping(imageBitmap.width, imageBitmap.height, canvasSize.value)

    // Draw existing annotations
    annotations.forEachIndexed { index, annotation ->
        val color = if (annotation.colorArgb != 0) {
            Color(annotation.colorArgb)
        } else {
            selectedColor.value
        }
        // Draw selection highlight behind selected arrows
        val isSelected = index == selectedAnnotationIndex.value
        if (isSelected && annotation is Annotation.Arrow) {
            // The wide, faint copy is drawn first so the normal stroke sits on top of the
            // highlight.
            drawAnnotationMapped(annotation, color.copy(alpha = 0.3f), textMeasurer, mapping, strokeWidth = 12f, textLabelBg = themeColors.textLabelBg)
        }
        drawAnnotationMapped(annotation, color, textMeasurer, mapping, textLabelBg = themeColors.textLabelBg)
    }

    // Draw in-progress gesture preview (semi-transparent)
    val ds = dragStart.value
    val de = dragEnd.value
    // The text tool places on tap, so it has no drag preview.
    if (ds != null && de != null && currentTool.value != AnnotationTool.TEXT) {
        val previewColor = selectedColor.value.copy(alpha = 0.5f)
        val imgStart = canvasToImage(imageBitmap, canvasSize, ds)
        val imgEnd = canvasToImage(imageBitmap, canvasSize, de)
        // If either end has no image coordinate, no preview is drawn.
        if (imgStart != null && imgEnd != null) {
            when (currentTool.value) {
                AnnotationTool.ARROW -> {
                    drawAnnotationMapped(
                        Annotation.Arrow(imgStart.x, imgStart.y, imgEnd.x, imgEnd.y,
                            colorArgb = selectedColor.value.toArgb()),
                        previewColor, textMeasurer, mapping,
                    )
                }
                AnnotationTool.RECT -> {
                    drawAnnotationMapped(
                        Annotation.Rect(
                            minOf(imgStart.x, imgEnd.x), minOf(imgStart.y, imgEnd.y),
                            abs(imgEnd.x - imgStart.x), abs(imgEnd.y - imgStart.y),
                        ),
                        previewColor, textMeasurer, mapping,
                    )
                }
                else -> {}
            }
        }
    }
}

fun findAnnotationAtTap(
    imageBitmap: ImageBitmap,
    annotations: SnapshotStateList<Annotation>,
    canvasSize: MutableState<Size>,
    tapOffset: Offset,
): Int {
    // Hit threshold in canvas pixels
    val threshold = 40f
    // Without a mapping nothing can be hit, so -1 (no selection) is returned.
    val mapping = computeImageMapping(imageBitmap.width, imageBitmap.height, canvasSize.value) ?: return -1

    // Search in reverse order (topmost annotation first)
    for (i in annotations.indices.reversed()) {
        val ann = annotations[i]
        // Only arrows can be hit; taps on rects or text never select anything.
        if (ann is Annotation.Arrow) {
            // Distance is measured in canvas space, so the 40-pixel threshold stays the same on
            // screen whatever the image resolution.
            val from = Offset(mapping.imageToCanvasX(ann.fromX), mapping.imageToCanvasY(ann.fromY))
            val to = Offset(mapping.imageToCanvasX(ann.toX), mapping.imageToCanvasY(ann.toY))
            val dist = pointToSegmentDistance(tapOffset, from, to)
            // The first arrow within range in top-down order wins, even if a lower arrow is
            // closer.
            if (dist < threshold) return i
        }
    }
    return -1
}
