package io.telvetor.annotation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Hosts the label, edit-label and text-comment dialogs. The caller owns annotations, and this
 * screen changes that list in place.
 */
@Composable
fun AnnotationScreen(
    imageBitmap: ImageBitmap,
    annotations: SnapshotStateList<Annotation>,
    onAnnotationsDone: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These states use remember, not rememberSaveable, so an Activity recreation resets every
    // dialog and selection.
    var canvasSize by remember { mutableStateOf(Size.Zero) }
    var selectedColor by remember { mutableStateOf(Color.Red) }
    var showLabelDialogState by remember { mutableStateOf(false) }
    // Must be non-null whenever showLabelDialogState is true, because both label-dialog buttons
    // read it with !!.
    var pendingAnnotation by remember { mutableStateOf<Annotation?>(null) }
    var labelInput by remember { mutableStateOf("") }
    // Only the label dialog sets this, and only when dontAskChecked is ticked. Nothing in this
    // function clears it.
    var skipLabelDialog by remember { mutableStateOf(false) }
    var dontAskChecked by remember { mutableStateOf(false) }
    var showEditLabelDialog by remember { mutableStateOf(false) }
    // -1 means no annotation is chosen. Before the edit dialog is shown, it must hold a valid
    // index into annotations, or Save throws IndexOutOfBoundsException.
    var editLabelIndex by remember { mutableStateOf(-1) }
    var editLabelInput by remember { mutableStateOf("") }
    var showTextDialog by remember { mutableStateOf(false) }
    var textDialogPosition by remember { mutableStateOf(Offset.Zero) }
    var textDialogInput by remember { mutableStateOf("") }

    // System back goes to onBack for as long as this screen is in composition.
    BackHandler(onBack = onBack)

    // When the style supplies no colors, the dialogs use the current Material theme.
    val ad = LocalTelveTorDialogStyle.current
    val dialogColors =
        ad.colors
            ?: AnnotationColorScheme(
                surface = MaterialTheme.colorScheme.surface,
                onSurface = MaterialTheme.colorScheme.onSurface,
                onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant,
                outline = MaterialTheme.colorScheme.outline,
                toolbarHandle = MaterialTheme.colorScheme.outline,
                accent = MaterialTheme.colorScheme.primary,
                destructive = MaterialTheme.colorScheme.error,
                overlayBackground = Color.Black.copy(alpha = 0.5f),
            )
    val strings = LocalTelveTorStrings.current.annotation
    if (showLabelDialogState) {
        // onDismissRequest does nothing, so tapping outside or pressing back leaves this dialog
        // open. The user must choose Add or Skip, which always settles pendingAnnotation.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        // The typed text becomes the label of the new arrow or rectangle
                        val annotation = when (val pending = pendingAnnotation!!) {
                            is Annotation.Arrow -> pending.copy(label = labelInput.ifBlank { null })
                            is Annotation.Rect -> pending.copy(label = labelInput.ifBlank { null })
                            else -> pending
                        }
                        addAnnotationAndAdvance(annotation)
                        if (dontAskChecked) skipLabelDialog = true
                        pendingAnnotation = null
                        showLabelDialogState = false
                        labelInput = ""
                    },
                ) {
                    Text(strings.add, color = dialogColors.accent)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        addAnnotationAndAdvance(pendingAnnotation!!)
                        if (dontAskChecked) skipLabelDialog = true
                        pendingAnnotation = null
                        showLabelDialogState = false
                        labelInput = ""
                    },
                ) {
                    Text(strings.skip, color = dialogColors.onSurfaceVariant)
                }
            },
            title = { Text(strings.addLabelTitle) },
            text = {
                Column {
                    OutlinedTextField(
                        value = labelInput,
                        onValueChange = { labelInput = it },
                        placeholder = { Text(strings.addCommentPlaceholder) },
                    )
                    // Ticking the box has no effect until Add or Skip is pressed. Both buttons
                    // honour it.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = dontAskChecked,
                            onCheckedChange = { dontAskChecked = it },
                        )
                        Text(strings.dontAskAgain)
                    }
                }
            },
        )
    }

    if (showEditLabelDialog) {
        // Save replaces the element at editLabelIndex, which recomposes observers of the list.
        // Blank input clears the label to null, and a TextLabel is left unchanged. Cancel and
        // dismiss discard the typed text.
        AlertDialog(
            onDismissRequest = {
                showEditLabelDialog = false
                editLabelInput = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val idx = editLabelIndex
                        when (val ann = annotations[idx]) {
                            is Annotation.Arrow -> annotations[idx] = ann.copy(label = editLabelInput.ifBlank { null })
                            is Annotation.Rect -> annotations[idx] = ann.copy(label = editLabelInput.ifBlank { null })
                            else -> {}
                        }
                        showEditLabelDialog = false
                        editLabelInput = ""
                    },
                ) {
                    Text(strings.save, color = dialogColors.accent)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showEditLabelDialog = false
                        editLabelInput = ""
                    },
                ) {
                    Text(strings.cancel, color = dialogColors.onSurfaceVariant)
                }
            },
            title = { Text(strings.editLabelTitle) },
            text = {
                OutlinedTextField(
                    value = editLabelInput,
                    onValueChange = { editLabelInput = it },
                    placeholder = { Text(strings.commentPlaceholder) },
                )
            },
        )
    }

    if (showTextDialog) {
        AlertDialog(
            onDismissRequest = {
                showTextDialog = false
                textDialogInput = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (textDialogInput.isNotBlank()) {
                            // The comment is stored in image coordinates, not canvas coordinates.
                            // If the conversion gives null, nothing is added, but the dialog still
                            // closes and clears its input.
                            val imgPos = canvasToImage(textDialogPosition)
                            if (imgPos != null) {
                                // Whitespace-only input is dropped by the check above. Any other
                                // text is stored exactly as typed, without trimming.
                                annotations.add(Annotation.TextLabel(imgPos.x, imgPos.y, textDialogInput))
                            }
                        }
                        showTextDialog = false
                        textDialogInput = ""
                    },
                ) {
                    Text(strings.add, color = dialogColors.accent)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showTextDialog = false
                        textDialogInput = ""
                    },
                ) {
                    Text(strings.cancel, color = dialogColors.onSurfaceVariant)
                }
            },
            title = { Text(strings.addCommentTitle) },
            text = {
                OutlinedTextField(
                    value = textDialogInput,
                    onValueChange = { textDialogInput = it },
                    placeholder = { Text(strings.commentPlaceholder) },
                )
            },
        )
    }

}
