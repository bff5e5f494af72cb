package io.telvetor.annotation

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
private fun EditLabelSaveButton(
    annotations: SnapshotStateList<Annotation>,
    editLabelIndex: MutableState<Int?>,
    editLabelInput: MutableState<String>,
    showEditLabelDialog: MutableState<Boolean>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme,
) {
    TextButton(
        onClick = {
            saveEditedLabel(
                annotations = annotations,
                editLabelIndex = editLabelIndex,
                editLabelInput = editLabelInput,
                showEditLabelDialog = showEditLabelDialog,
            )
        },
    ) {
        EditLabelSaveButtonText(strings = strings, dialogColors = dialogColors)
    }
}

@Composable
private fun EditLabelCancelButton(
    showEditLabelDialog: MutableState<Boolean>,
    editLabelInput: MutableState<String>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme,
) {
    // Cancel closes the dialog and clears the typed text. It leaves annotations and editLabelIndex
    // as they were.
    TextButton(
        onClick = {
            showEditLabelDialog.value = false
            editLabelInput.value = ""
        },
    ) {
        EditLabelCancelButtonText(strings = strings, dialogColors = dialogColors)
    }
}

@Composable
private fun EditCommentTitle(strings: AnnotationScreenStrings) {
    Text(strings.editCommentTitle)
}

@Composable
private fun EditLabelField(
    editLabelInput: MutableState<String>,
    strings: AnnotationScreenStrings,
) {
    // Every keystroke writes straight into editLabelInput, which the save button reads. singleLine
    // keeps a label to one line.
    OutlinedTextField(
        value = editLabelInput.value,
        onValueChange = { editLabelInput.value = it },
        placeholder = { EditLabelFieldPlaceholder(strings = strings) },
        singleLine = true,
    )
}

@Composable
private fun LabelDialogConfirmButton(
    pendingAnnotation: MutableState<Annotation?>,
    labelInput: MutableState<String>,
    annotations: SnapshotStateList<Annotation>,
    selectedColor: MutableState<androidx.compose.ui.graphics.Color>,
    dontAskChecked: MutableState<Boolean>,
    skipLabelDialog: MutableState<Boolean>,
    showLabelDialogState: MutableState<Boolean>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme,
) {
    // The dialog must only be shown while pendingAnnotation holds a value, because a null here
    // throws. Annotations other than Arrow and Rect carry no label and are added unchanged.
    TextButton(
        onClick = {
            val pending = pendingAnnotation.value!!
            // A blank input stores the annotation without a label.
            val newLabel = labelInput.value.ifBlank { null }
            val withLabel =
                when (pending) {
                    is Annotation.Arrow -> pending.copy(label = newLabel)
                    is Annotation.Rect -> pending.copy(label = newLabel)
                    else -> pending
                }
            addAnnotationAndAdvance(annotations, selectedColor, withLabel)
            if (dontAskChecked.value) {
                // Ticking the checkbox only ever turns skipping on, and an unticked box never
                // clears an earlier true here. Pending state, visibility and input are reset only
                // after the annotation is added.
                skipLabelDialog.value = true
            }
            pendingAnnotation.value = null
            showLabelDialogState.value = false
            labelInput.value = ""
        },
    ) {
        LabelDialogConfirmButtonText(strings = strings, dialogColors = dialogColors)
    }
}

@Composable
private fun LabelDialogSkipButton(
    pendingAnnotation: MutableState<Annotation?>,
    annotations: SnapshotStateList<Annotation>,
    selectedColor: MutableState<androidx.compose.ui.graphics.Color>,
    dontAskChecked: MutableState<Boolean>,
    skipLabelDialog: MutableState<Boolean>,
    showLabelDialogState: MutableState<Boolean>,
    labelInput: MutableState<String>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme,
) {
    // Skip receives the same dialog state as confirm, including dontAskChecked and labelInput.
    // What gets stored is decided in skipLabelDialogAction.
    TextButton(
        onClick = {
            skipLabelDialogAction(
                pendingAnnotation,
                annotations,
                selectedColor,
                dontAskChecked,
                skipLabelDialog,
                showLabelDialogState,
                labelInput,
            )
        },
    ) {
        LabelDialogSkipButtonText(strings = strings, dialogColors = dialogColors)
    }
}

@Composable
private fun ArrowCommentTitle(strings: AnnotationScreenStrings) {
    Text(strings.arrowCommentTitle)
}
