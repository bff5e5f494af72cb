/*
 * Each tap records where it landed and opens the text dialog, which can then place a new label at
 * that spot.
 */
package io.telvetor.annotation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun textDialogTapHandler(
    textDialogPosition: MutableState<Offset>,
    showTextDialog: MutableState<Boolean>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { offset ->
        textDialogPosition.value = offset
        showTextDialog.value = true
    }
}
