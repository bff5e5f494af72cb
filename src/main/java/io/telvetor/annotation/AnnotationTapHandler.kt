package io.telvetor.annotation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun annotationTapHandler(
    imageBitmap: ImageBitmap,
    annotations: SnapshotStateList<Annotation>,
    canvasSize: MutableState<Size>,
    selectedAnnotationIndex: MutableState<Int>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { offset ->
        val idx = findAnnotationAtTap(imageBitmap, annotations, canvasSize, offset)
        // The selection always takes the lookup result directly, including -1 (none), so a tap
        // replaces any earlier selection.
        selectedAnnotationIndex.value = idx
    }
}
