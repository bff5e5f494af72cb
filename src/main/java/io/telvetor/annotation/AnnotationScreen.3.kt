package io.telvetor.annotation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

// This file holds one part of the top-level declarations of the annotation screen. It contains
// the read and write helpers for the screen's remembered state, and the helpers that edit,
// select, remove and map annotations between canvas and image coordinates.

internal fun editAnnotationLabel(
    annotations: SnapshotStateList<Annotation>,
    editLabelIndex: MutableState<Int>,
    editLabelInput: MutableState<String>,
    showEditLabelDialog: MutableState<Boolean>,
    index: Int,
) {
    // An index outside the list throws here, before any dialog state changes.
    val ann = annotations[index]
    val currentLabel = when (ann) {
        is Annotation.Arrow -> ann.label
        is Annotation.Rect -> ann.label
        else -> null
    }
    // Only arrows and rectangles carry a label that can be edited.
    if (ann !is Annotation.Arrow && ann !is Annotation.Rect) {
        return
    }
    // The index and input are set before the dialog flag, so the dialog opens with them already
    // filled.
    editLabelIndex.value = index
    // A missing label opens the dialog with an empty input.
    editLabelInput.value = currentLabel ?: ""
    showEditLabelDialog.value = true
}

internal fun removeAnnotationAt(
    annotations: SnapshotStateList<Annotation>,
    selectedAnnotationIndex: MutableState<Int>,
    index: Int,
) {
    // The selection is cleared before removal, so it never keeps the index of the removed item. -1
    // means nothing is selected.
    if (selectedAnnotationIndex.value == index) {
        selectedAnnotationIndex.value = -1
    }
    annotations.removeAt(index)
}

internal fun selectAnnotation(
    selectedAnnotationIndex: MutableState<Int>,
    index: Int,
) {
    selectedAnnotationIndex.value = index
}

internal var MutableState<Boolean>.showFirstTimeHint: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<AnnotationTool>.currentTool: AnnotationTool
    get() = value
    set(value) { this.value = value }

internal var MutableState<Offset?>.dragStart: Offset?
    get() = value
    set(value) { this.value = value }

internal var MutableState<Offset?>.dragEnd: Offset?
    get() = value
    set(value) { this.value = value }

internal var MutableState<Size>.canvasSize: Size
    get() = value
    /**
     * This setter is private, so only code in this file can write through this property.
     */
    private set(value) { this.value = value }

internal var MutableState<Color>.selectedColor: Color
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Float>.viewScale: Float
    get() = value
    set(value) { this.value = value }

internal var MutableState<Offset>.viewOffset: Offset
    get() = value
    set(value) { this.value = value }

internal var MutableState<Boolean>.showTextDialog: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<Offset>.textDialogPosition: Offset
    get() = value
    set(value) { this.value = value }

internal var MutableState<String>.textDialogInput: String
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Boolean>.showLabelDialog: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<Annotation>.pendingAnnotation: Annotation
    get() = value
    set(value) { this.value = value }

internal var MutableState<String>.labelInput: String
    get() = value
    set(value) { this.value = value }

internal var MutableState<Boolean>.skipLabelDialog: Boolean
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Boolean>.showEditLabelDialog: Boolean
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Int>.editLabelIndex: Int
    get() = value
    private set(value) { this.value = value }

internal var MutableState<String>.editLabelInput: String
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Int>.selectedAnnotationIndex: Int
    get() = value
    set(value) { this.value = value }

internal var MutableState<Boolean>.isDraggingSelected: Boolean
    get() = value
    set(value) { this.value = value }

private fun MutableState<Color>.advanceColor() {
    // A colour not in the list gives index -1, so the next pick is the first entry. The last entry
    // wraps to the first: with 4 colours, index 3 gives (3 + 1) % 4 = 0.
    val idx = annotationUiColors.indexOf(selectedColor)
    selectedColor = annotationUiColors[(idx + 1) % annotationUiColors.size]
}

internal fun SnapshotStateList<Annotation>.addAnnotationAndAdvance(
    selectedColor: MutableState<Color>,
    annotation: Annotation,
) {
    add(annotation)
    // The colour moves on after every added annotation, so the next one drawn gets a different
    // colour.
    selectedColor.advanceColor()
}

internal fun ImageBitmap.canvasToImage(
    canvasSize: MutableState<Size>,
    offset: Offset,
): Offset? {
    // Returns null when no mapping can be computed for the current canvas size.
    val mapping = computeImageMapping(width, height, canvasSize.canvasSize) ?: return null
    return Offset(mapping.canvasToImageX(offset.x), mapping.canvasToImageY(offset.y))
}
