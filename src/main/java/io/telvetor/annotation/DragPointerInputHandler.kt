/*
 * Turns drags on an annotation canvas into one of two actions: moving the currently selected
 * arrow, or drawing a new arrow or rectangle. All state is shared through Compose state objects
 * passed in. dragStart and dragEnd hold canvas-space positions, and isDraggingSelected picks move
 * mode over draw mode. A second gesture loop records each press so onDragStart can use it. When a
 * drawing is finished, its endpoints are converted to image coordinates and the annotation is
 * either added at once or parked in pendingAnnotation while the label dialog is shown.
 */
package io.telvetor.annotation

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Every input is mutable state except showArrowLabelDialog, a plain Boolean fixed when the handler
 * is built. It decides whether the label dialog opens for both arrows and rectangles.
 */
internal class DragPointerInputHandler(
    private val annotations: SnapshotStateList<Annotation>,
    private val imageBitmap: ImageBitmap,
    private val selectedAnnotationIndex: MutableState<Int>,
    private val canvasSize: MutableState<Size>,
    private val isDraggingSelected: MutableState<Boolean>,
    private val dragStart: MutableState<Offset?>,
    private val dragEnd: MutableState<Offset?>,
    private val showArrowLabelDialog: Boolean,
    private val currentTool: MutableState<AnnotationTool>,
    private val selectedColor: MutableState<Color>,
    private val skipLabelDialog: MutableState<Boolean>,
    private val pendingAnnotation: MutableState<Annotation?>,
    private val labelInput: MutableState<String>,
    private val showLabelDialogState: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * Running inside coroutineScope ties the launched press tracker to this handler, so it is
     * cancelled together with detectDragGestures.
     */
    override suspend fun PointerInputScope.invoke() = coroutineScope {
        // detectDragGestures reports where the touch slop was crossed, but a drag is measured from
        // the press, which this records.
        var press = Offset.Zero
        // UNDISPATCHED starts the tracker at once, so it is already waiting for the first down
        // alongside detectDragGestures. requireUnconsumed = false lets it record presses even when
        // another handler has consumed them.
        launch(start = CoroutineStart.UNDISPATCHED) {
            awaitEachGesture { press = awaitFirstDown(requireUnconsumed = false).position }
        }
        detectDragGestures(
            onDragStart = { _ ->
                val offset = press
                val selIdx = selectedAnnotationIndex.value
                if (selIdx >= 0 && selIdx < annotations.size) {
                    val ann = annotations[selIdx]
                    if (ann is Annotation.Arrow) {
                        // If the mapping is null, or the selection is not an arrow, control falls
                        // through to draw mode and the selection is cleared.
                        val mapping = computeImageMapping(
                            imageBitmap.width, imageBitmap.height, canvasSize.value,
                        )
                        if (mapping != null) {
                            val from = Offset(
                                mapping.imageToCanvasX(ann.fromX),
                                mapping.imageToCanvasY(ann.fromY),
                            )
                            val to = Offset(
                                mapping.imageToCanvasX(ann.toX),
                                mapping.imageToCanvasY(ann.toY),
                            )
                            // The hit test is done in canvas pixels. For example, a press at
                            // (100,105) near an arrow from (50,100) to (150,100) is 5 px away and
                            // starts a move when 5 is below ARROW_TAP_THRESHOLD.
                            val dist = pointToSegmentDistance(offset, from, to)
                            if (dist < ARROW_TAP_THRESHOLD) {
                                // Both ends are seeded with the press point, so the first onDrag
                                // delta is measured from where the finger went down.
                                isDraggingSelected.value = true
                                dragStart.value = offset
                                dragEnd.value = offset
                                return@detectDragGestures
                            }
                        }
                    }
                }
                selectedAnnotationIndex.value = -1
                dragStart.value = offset
                dragEnd.value = offset
            },
            onDragEnd = {
                if (isDraggingSelected.value) {
                    // Move mode returns early, so releasing a moved arrow never also creates a new
                    // annotation.
                    isDraggingSelected.value = false
                    dragStart.value = null
                    dragEnd.value = null
                    return@detectDragGestures
                }
                val start = dragStart.value
                val end = dragEnd.value
                if (start != null && end != null) {
                    val dx = end.x - start.x
                    val dy = end.y - start.y
                    // This is the straight-line length between the press and the last drag
                    // position in canvas pixels. For example, dx = 3 and dy = 4 give 5, which is
                    // then compared with MIN_DRAG_DISTANCE.
                    val distance = sqrt(dx * dx + dy * dy)
                    if (distance >= MIN_DRAG_DISTANCE) {
                        // If either endpoint fails to convert, canvasToImage returns null and
                        // nothing is created.
                        val imgStart = canvasToImage(imageBitmap, canvasSize, start)
                        val imgEnd = canvasToImage(imageBitmap, canvasSize, end)
                        if (imgStart != null && imgEnd != null) {
                            when (currentTool.value) {
                                AnnotationTool.ARROW -> {
                                    val ann = Annotation.Arrow(
                                        fromX = imgStart.x,
                                        fromY = imgStart.y,
                                        toX = imgEnd.x,
                                        toY = imgEnd.y,
                                        colorArgb = selectedColor.value.toArgb(),
                                    )
                                    // The annotation is not added yet. It waits in
                                    // pendingAnnotation, and labelInput is reset to empty so the
                                    // dialog opens blank.
                                    if (showArrowLabelDialog && !skipLabelDialog.value) {
                                        pendingAnnotation.value = ann
                                        labelInput.value = ""
                                        showLabelDialogState.value = true
                                    } else {
                                        addAnnotationAndAdvance(annotations, selectedColor, ann)
                                    }
                                }
                                AnnotationTool.RECT -> {
                                    // The corners are normalised so width and height are never
                                    // negative. A start of (40,10) and an end of (10,30) give x =
                                    // 10, y = 10, width 30, height 20.
                                    val ann = Annotation.Rect(
                                        x = minOf(imgStart.x, imgEnd.x),
                                        y = minOf(imgStart.y, imgEnd.y),
                                        width = abs(imgEnd.x - imgStart.x),
                                        height = abs(imgEnd.y - imgStart.y),
                                    )
                                    if (showArrowLabelDialog && !skipLabelDialog.value) {
                                        pendingAnnotation.value = ann
                                        labelInput.value = ""
                                        showLabelDialogState.value = true
                                    } else {
                                        addAnnotationAndAdvance(annotations, selectedColor, ann)
                                    }
                                }
                                // A drag with the blur or text tool creates nothing.
                                AnnotationTool.BLUR, AnnotationTool.TEXT -> {}
                            }
                        }
                    }
                }
                dragStart.value = null
                dragEnd.value = null
            },
            onDragCancel = {
                isDraggingSelected.value = false
                dragStart.value = null
                dragEnd.value = null
            },
            onDrag = { change, _ ->
                change.consume()
                dragEnd.value = change.position
                if (isDraggingSelected.value) {
                    // dragEnd was already updated above, so in draw mode only that live end point
                    // changes.
                    val start = dragStart.value ?: return@detectDragGestures
                    val cur = change.position
                    val mapping = computeImageMapping(
                        imageBitmap.width, imageBitmap.height, canvasSize.value,
                    ) ?: return@detectDragGestures
                    val selIdx = selectedAnnotationIndex.value
                    if (selIdx >= 0 && selIdx < annotations.size) {
                        val ann = annotations[selIdx]
                        if (ann is Annotation.Arrow) {
                            // Dividing by fitScale turns the canvas delta into image units. With
                            // fitScale 0.5, a 10 px finger move shifts both arrow ends by 20 image
                            // units.
                            val dx = (cur.x - start.x) / mapping.fitScale
                            val dy = (cur.y - start.y) / mapping.fitScale
                            val updated = ann.copy(
                                fromX = ann.fromX + dx,
                                fromY = ann.fromY + dy,
                                toX = ann.toX + dx,
                                toY = ann.toY + dy,
                            )
                            // Replacing the list element, rather than changing it in place, lets
                            // the SnapshotStateList record the change.
                            annotations[selIdx] = updated
                        }
                    }
                    // Moving dragStart up to the current point makes each onDrag apply only the
                    // step since the previous event. Without it, the total offset would be added
                    // again on every event.
                    dragStart.value = cur
                }
            },
        )
    }
}
