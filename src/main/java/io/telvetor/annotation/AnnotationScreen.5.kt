package io.telvetor.annotation

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

@Composable
private fun `AnnotationScreen$lambda$77`(
    imageBitmap: ImageBitmap,
    annotations: SnapshotStateList<AnnotationCommand>,
    textDialogInput: MutableState<String>,
    textDialogPosition: MutableState<IntOffset?>,
    canvasSize: MutableState<IntSize>,
    showTextDialog: MutableState<Boolean>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme
) {
    // Keyed only on imageBitmap, so the lambda keeps the holders and list it captured until the
    // bitmap changes; passing other holder instances in the meantime has no effect on clicks.
    val onClick = remember(imageBitmap) { {
        `AnnotationScreen$lambda$77$0$0`(
            annotations,
            textDialogInput,
            textDialogPosition,
            imageBitmap,
            canvasSize,
            showTextDialog
        )
    } }
    TextButton(
        onClick = onClick,
        content = { `AnnotationScreen$lambda$77$1`(strings, dialogColors, this) }
    )
}

@Composable
private fun `AnnotationScreen$lambda$78`(
    showTextDialog: MutableState<Boolean>,
    textDialogInput: MutableState<String>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme
) {
    // No key, so this lambda is built once and keeps the first showTextDialog and textDialogInput
    // holders for as long as this call stays composed.
    val onClick = remember { {
        `AnnotationScreen$lambda$28`(showTextDialog, false)
        `AnnotationScreen$lambda$34`(textDialogInput, "")
    } }
    TextButton(
        onClick = onClick,
        content = { `AnnotationScreen$lambda$78$1`(strings, dialogColors, this) }
    )
}

@Composable
private fun `AnnotationScreen$lambda$79`(strings: AnnotationScreenStrings) {
    Text(text = strings.addTextTitle)
}

@Composable
private fun `AnnotationScreen$lambda$80`(textDialogInput: MutableState<String>, strings: AnnotationScreenStrings) {
    val s = `AnnotationScreen$lambda$33`(textDialogInput)
    // Also unkeyed: edits go to the textDialogInput holder captured on first composition.
    val onValueChange = remember { {
        value: String -> `AnnotationScreen$lambda$80$0$0`(textDialogInput, value)
    } }
    OutlinedTextField(
        value = s,
        onValueChange = onValueChange,
        placeholder = { `AnnotationScreen$lambda$80$1`(strings) },
        singleLine = true
    )
}
